package Controladores;
import Herramientas.EstiloTablaAnalisis;
import Herramientas.GeneradorTimelineAnalisis;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.MetricaMatrizRelacional;
import Modelo.Analisis.RegistroCronologiaAnalitica;
import Modelo.Analisis.ResultadoActividadCruzada;
import Modelo.Analisis.ResultadoAlternanciaAnalitica;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisClusters;
import Modelo.Analisis.ResultadoAnalisisRelacional;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCeldaAnalitica;
import Modelo.Analisis.ResultadoClusterAnalitico;
import Modelo.Analisis.ResultadoCoincidenciaAnalitica;
import Modelo.Analisis.ResultadoHallazgoAnalitico;
import Modelo.Analisis.ResultadoMatrizRelacional;
import Modelo.Analisis.ResultadoMatrizRelacionalUnificada;
import Modelo.Analisis.ResultadoMovilidadAnalitica;
import Modelo.Analisis.ResultadoSucesionAnalitica;
import Modelo.Analisis.ResultadoTransicionMovilidadAnalitica;
import Modelo.Analisis.ResultadoViajeAnalitico;
import Modelo.Analisis.ResumenEntidadAnalitica;
import Modelo.Analisis.ResumenGprsEntidadAnalitica;
import Modelo.Analisis.ResumenUniversoAnalitico;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import VeldaVik.view.PanelTimelineIntegralAnalisis;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ControladorAnalisis {

    private final JComboBox<String> cmbMetricaMatriz;
    private final JTable tablaMatriz;
    private final JTable tablaGeografia;
    private final JTable tablaViajes;
    private final JTable tablaMovilidad;
    private final JCheckBox chkMovilidadRelevante;
    private final JCheckBox chkMovilidadLocal;
    private final JCheckBox chkMicrocambiosMovilidad;
    private final JTable tablaClusters;
    private final JTable tablaGprs;
    private final JTable tablaComparativo;
    private final PanelTimelineIntegralAnalisis panelTimelineIntegral;
    private final JTable tablaSucesiones;
    private final JTable tablaCoincidencias;
    private final JTable tablaAlternancias;
    private final JTable tablaHallazgos;
    private final JTable tablaCronologia;
    private List<Modelo.Analisis.EvidenciaCartograficaAnalitica> evidenciasMostradas;
    private List<Modelo.Analisis.ResultadoViajeAnalitico> viajesMovilidadMostrados;
    private List<Modelo.Analisis.ResultadoTransicionMovilidadAnalitica> transicionesMovilidadMostradas;
    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    /**
     * The unified result takes precedence: when it carries a relational network, that matrix is
     * shown even if a base result is also loaded. Only with no unified network and no base result
     * is the matrix cleared.
     */
    private void actualizarMatrizSeleccionada() {
        if (ultimoResultadoUnificado != null && ultimoResultadoUnificado.getRedMultirrelacional() != null) {
            actualizarMatrizRelacionalUnificada(ultimoResultadoUnificado.getRedMultirrelacional().getMatriz());
            return;
        }
        if (ultimoResultado == null) {
            limpiarMatriz();
            return;
        }
        actualizarMatrizRelacional(ultimoResultado.getRelacional());
    }

    private void actualizarMatrizRelacional(ResultadoAnalisisRelacional relacional) {
        ResultadoMatrizRelacional matriz = relacional == null ? null : relacional.getMatriz();
        // A missing relational section, a missing matrix or zero entities all lead to the same
        // empty table.
        if (matriz == null || matriz.getCantidadEntidades() == 0) {
            limpiarMatriz();
            return;
        }
        MetricaMatrizRelacional metrica = MetricaMatrizRelacional.desdeTexto(valorCombo(cmbMetricaMatriz));
        List<String> etiquetas = matriz.getEtiquetasEntidades();
        // Column 0 holds the row label, so n entities give n+1 columns. For example, 3 labels give
        // {"Entidad", A, B, C}.
        String[] columnas = new String[etiquetas.size() + 1];
        columnas[0] = "Entidad";
        for (int i = 0; i < etiquetas.size(); i++) {
            columnas[i + 1] = etiquetas.get(i);
        }
        DefaultTableModel modeloMatriz = new DefaultTableModel(new Object[0][0], columnas) {
            @Override
            public boolean isCellEditable(int row, int column) { return false; }
        };
        for (int fila = 0; fila < etiquetas.size(); fila++) {
            Object[] valores = new Object[etiquetas.size() + 1];
            valores[0] = etiquetas.get(fila);
            for (int columna = 0; columna < etiquetas.size(); columna++) {
                // The diagonal compares an entity with itself and always shows "—". A null metric
                // value also shows "—", so a missing value is never displayed as zero.
                if (fila == columna) {
                    valores[columna + 1] = "—";
                } else {
                    Integer valor = matriz.getValor(metrica, fila, columna);
                    valores[columna + 1] = valor == null ? "—" : valor;
                }
            }
            modeloMatriz.addRow(valores);
        }
        tablaMatriz.setModel(modeloMatriz);
        // Row sorting and column reordering stay off so that row i and column i+1 always name the
        // same entity. Sorting or dragging would break the square layout.
        tablaMatriz.setAutoCreateRowSorter(false);
        // With more than 5 entities, auto-resize is turned off so the columns keep their width and
        // the table scrolls horizontally instead of squeezing them.
        tablaMatriz.setAutoResizeMode(etiquetas.size() > 5
                ? JTable.AUTO_RESIZE_OFF : JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        tablaMatriz.getTableHeader().setReorderingAllowed(false);
        EstiloTablaAnalisis.aplicar(tablaMatriz);
        // If the metric is not available, the tooltip says it is not yet calculated. Directional
        // metrics explain which axis is the earlier entity.
        tablaMatriz.setToolTipText(matriz.isMetricaDisponible(metrica)
                ? metrica.getTextoVisible()
                + (metrica.isDireccional()
                ? " (fila = precedente; columna = siguiente)" : "")
                : metrica.getTextoVisible() + ": todavía no calculada.");
    }

    private void actualizarMatrizRelacionalUnificada(
            ResultadoMatrizRelacionalUnificada matriz) {
        // A null or empty unified matrix leaves only the label column.
        if (matriz == null || matriz.size() == 0) {
            limpiarMatriz();
            return;
        }
        MetricaMatrizRelacional metrica =
                MetricaMatrizRelacional.desdeTexto(valorCombo(cmbMetricaMatriz));
        List<String> etiquetas = matriz.getEtiquetas();
        String[] columnas = new String[etiquetas.size() + 1];
        columnas[0] = "Entidad";
        for (int i = 0; i < etiquetas.size(); i++) columnas[i + 1] = etiquetas.get(i);
        DefaultTableModel modeloMatriz = new DefaultTableModel(new Object[0][0], columnas) {
            @Override
            public boolean isCellEditable(int row, int column) { return false; }
        };
        for (int fila = 0; fila < etiquetas.size(); fila++) {
            Object[] valores = new Object[etiquetas.size() + 1];
            valores[0] = etiquetas.get(fila);
            for (int columna = 0; columna < etiquetas.size(); columna++) {
                if (fila == columna) valores[columna + 1] = "—";
                else if (!matriz.isDisponible(metrica)) valores[columna + 1] = "—";
                else valores[columna + 1] = matriz.get(metrica, fila, columna);
            }
            modeloMatriz.addRow(valores);
        }
        tablaMatriz.setModel(modeloMatriz);
        tablaMatriz.setAutoCreateRowSorter(false);
        tablaMatriz.setAutoResizeMode(etiquetas.size() > 5
                ? JTable.AUTO_RESIZE_OFF : JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        tablaMatriz.getTableHeader().setReorderingAllowed(false);
        EstiloTablaAnalisis.aplicar(tablaMatriz);
        String nota = metrica.getTextoVisible();
        // For temporal coincidences this note is always used, before the availability check. The
        // cells themselves still follow isDisponible.
        if (metrica == MetricaMatrizRelacional.COINCIDENCIAS_TEMPORALES) {
            nota += ": no calculadas entre entidades distintas por el motor temporal. "
                    + "Se muestra — para evitar confundir ausencia de cálculo con cero hallazgos.";
        } else if (!matriz.isDisponible(metrica)) {
            nota += ": no disponible para esta selección.";
        } else if (metrica.isDireccional()) {
            nota += " (fila = precedente; columna = siguiente).";
        }
        // When the matrix is truncated, the note gives its size against the total, for example
        // "Vista acotada a 20 de 35 entidades relevantes."
        if (matriz.isTruncada()) {
            nota += " Vista acotada a " + matriz.size() + " de "
                    + matriz.getEntidadesTotales() + " entidades relevantes.";
        }
        tablaMatriz.setToolTipText(nota);
    }

    /**
     * An empty model with only the label column replaces any previous matrix, and the shared table
     * style is applied again.
     */
    private void limpiarMatriz() {
        tablaMatriz.setModel(new DefaultTableModel(new Object[0][0], new String[]{"Entidad"}) {
            @Override
            public boolean isCellEditable(int row, int column) { return false; }
        });
        EstiloTablaAnalisis.aplicar(tablaMatriz);
    }

    /**
     * This uses the same "—" marker as the matrix for a missing value.
     */
    private Object valorNullable(Integer valor) {
        return valor == null ? "—" : valor;
    }

    /**
     * The result must not be null, because getCeldas is called without a check.
     */
    private void cargarTablaGeografia(ResultadoAnalisisBase resultado) {
        DefaultTableModel modelo = modelo(tablaGeografia);
        modelo.setRowCount(0);
        for (ResultadoCeldaAnalitica celda : resultado.getCeldas()) {
            modelo.addRow(new Object[]{
                celda.getIdCelda(), celda.getLocalidad(), celda.getProvincia(),
                celda.getEventos(),
                String.format(Locale.ROOT, "%.2f %%", celda.getPorcentaje()),
                fecha(celda.getPrimera()), fecha(celda.getUltima())
            });
        }
    }

    private void cargarTablaViajes(ResultadoAnalisisBase resultado) {
        DefaultTableModel modelo = modelo(tablaViajes);
        modelo.setRowCount(0);
        // The list is reset before the null check, so a null result leaves it empty rather than
        // holding the previous trips. Its entries are added in the same order as the table rows.
        viajesMovilidadMostrados = new ArrayList<>();
        if (resultado == null || resultado.getMovilidad() == null) return;
        for (ResultadoViajeAnalitico viaje : resultado.getMovilidad().getViajes()) {
            viajesMovilidadMostrados.add(viaje);
            modelo.addRow(new Object[]{
                viaje.getIdViaje(), viaje.getEntidad(), viaje.getOrigenVisible(),
                viaje.getDestinoVisible(), fecha(viaje.getInicio()), fecha(viaje.getFin()),
                viaje.getDuracionVisible(), viaje.getDistanciaDirectaVisible(),
                viaje.getDistanciaAcumuladaVisible(), viaje.getTramos(),
                viaje.getRecorridoVisible()
            });
        }
        tablaViajes.setToolTipText(
                "Cada fila agrupa un recorrido territorial continuo compuesto por varios cambios "
                        + "de celda. Se consideran viajes relevantes los episodios que incluyen un "
                        + "cambio territorial significativo. El recorrido se infiere a partir de "
                        + "celdas observadas y no equivale a una trayectoria GPS.");
    }

    private void cargarTablaMovilidad(ResultadoAnalisisBase resultado) {
        DefaultTableModel modelo = modelo(tablaMovilidad);
        modelo.setRowCount(0);
        // Only transitions that pass the checkbox filter are stored. This keeps list index i
        // aligned with model row i.
        transicionesMovilidadMostradas = new ArrayList<>();
        if (resultado == null || resultado.getMovilidad() == null) return;

        ResultadoMovilidadAnalitica movilidad = resultado.getMovilidad();
        for (ResultadoTransicionMovilidadAnalitica transicion : movilidad.getTransiciones()) {
            if (!mostrarTransicionMovilidad(transicion)) continue;
            transicionesMovilidadMostradas.add(transicion);
            modelo.addRow(new Object[]{
                transicion.getTipoMovilidad().getTextoVisible(),
                transicion.getEntidad(),
                transicion.getDesdeVisible(),
                transicion.getHaciaVisible(),
                transicion.getDistanciaVisible(),
                transicion.getOcurrencias(),
                fecha(transicion.getPrimera()),
                fecha(transicion.getUltima())
            });
        }
        tablaMovilidad.setToolTipText("Por defecto se muestran desplazamientos relevantes y "
                + "locales. Los microcambios celulares quedan disponibles como detalle técnico. "
                + "La distancia se calcula entre las coordenadas de las celdas y no representa "
                + "una trayectoria física exacta.");
    }

    /**
     * All three checkboxes share one listener. The table is reloaded from the unified result when
     * available, otherwise from the base result. The cartographic selection is dropped because the
     * visible rows, and their indices, have changed.
     */
    private void instalarFiltrosMovilidad() {
        ActionListener listener = e -> {
            if (ultimoResultadoUnificado != null
                    && ultimoResultadoUnificado.getEspacialMovilidad() != null) {
                cargarTablaMovilidadUnificada(
                        ultimoResultadoUnificado.getEspacialMovilidad());
            } else if (ultimoResultado != null) {
                cargarTablaMovilidad(ultimoResultado);
            }
            seleccionCartograficaActual = null;
            actualizarEstadoAccionesCartograficas();
        };
        chkMovilidadRelevante.addActionListener(listener);
        chkMovilidadLocal.addActionListener(listener);
        chkMicrocambiosMovilidad.addActionListener(listener);
    }

    /**
     * A null transition, a null type or any other type is hidden.
     */
    private boolean mostrarTransicionMovilidad(ResultadoTransicionMovilidadAnalitica transicion) {
        if (transicion == null || transicion.getTipoMovilidad() == null) return false;
        switch (transicion.getTipoMovilidad()) {
            case DESPLAZAMIENTO_RELEVANTE:
                return chkMovilidadRelevante.isSelected();
            case DESPLAZAMIENTO_LOCAL:
                return chkMovilidadLocal.isSelected();
            case MICROCAMBIO_CELULAR:
                return chkMicrocambiosMovilidad.isSelected();
            default:
                return false;
        }
    }

    /**
     * The result and its clusters must not be null, because neither is checked.
     */
    private void cargarTablaClusters(ResultadoAnalisisBase resultado) {
        DefaultTableModel modelo = modelo(tablaClusters);
        modelo.setRowCount(0);
        ResultadoAnalisisClusters clusters = resultado.getClusters();
        for (ResultadoClusterAnalitico cluster : clusters.getClusters()) {
            modelo.addRow(new Object[]{
                cluster.getIdCluster(), cluster.getTipo().getTextoVisible(),
                cluster.getMiembrosVisible(), cluster.getCriterios(),
                cluster.getEventosRelacionados()
            });
        }
        tablaClusters.setToolTipText("Agrupamientos descriptivos construidos con criterios "
                + "explícitos; no constituyen categorizaciones personales.");
    }

    private void cargarTablaGprs(ResultadoAnalisisBase resultado) {
        DefaultTableModel modelo = modelo(tablaGprs);
        modelo.setRowCount(0);
        for (ResumenGprsEntidadAnalitica resumen : resultado.getResumenesGprsEntidades()) {
            // Entities with zero or negative GPRS events get no row.
            if (resumen.getEventos() <= 0) continue;
            modelo.addRow(new Object[]{
                resumen.getEtiqueta(), resumen.getEventos(), resumen.getDiasActivos(),
                resumen.getCeldas(), resumen.getLocalidades(),
                fecha(resumen.getPrimera()), fecha(resumen.getUltima())
            });
        }
    }

    private void cargarTablaComparativa(ResultadoAnalisisBase resultado) {
        cargarTablaComparativa(resultado, null);
    }

    /**
     * With a filter, only the entity whose subscriber id matches the filter's is listed. Without
     * one, every non-null entity is listed.
     */
    private void cargarTablaComparativa(
            ResultadoAnalisisBase resultado, ResumenEntidadAnalitica filtro) {
        DefaultTableModel modelo = modelo(tablaComparativo);
        modelo.setRowCount(0);
        if (resultado == null || resultado.getResumen() == null) return;
        ResumenUniversoAnalitico global = resultado.getResumen();
        for (ResumenEntidadAnalitica entidad : resultado.getResumenesEntidades()) {
            if (entidad == null
                    || (filtro != null && entidad.getIdAbonado() != filtro.getIdAbonado())) {
                continue;
            }
            agregarMetricaComparativa(modelo, entidad.getEtiqueta(),
                    "Eventos relacionados", entidad.getEventos(), global.getEventos(),
                    "Un evento puede pertenecer a más de una entidad.");
            agregarMetricaComparativa(modelo, entidad.getEtiqueta(), "Llamadas",
                    entidad.getLlamadas(), global.getLlamadas(), "");
            agregarMetricaComparativa(modelo, entidad.getEtiqueta(), "SMS",
                    entidad.getSms(), global.getSms(), "");
            agregarMetricaComparativa(modelo, entidad.getEtiqueta(), "GPRS",
                    entidad.getGprs(), global.getGprs(), "");
            // These rows have no universe total, so the global column shows "—".
            modelo.addRow(new Object[]{entidad.getEtiqueta(), "Días activos",
                entidad.getDiasActivos(), "—", ""});
            modelo.addRow(new Object[]{entidad.getEtiqueta(), "Celdas utilizadas",
                entidad.getCeldas(), "—", ""});
            modelo.addRow(new Object[]{entidad.getEtiqueta(), "Localidades",
                entidad.getLocalidades(), "—", ""});
            modelo.addRow(new Object[]{entidad.getEtiqueta(), "Primera actividad",
                fecha(entidad.getPrimera()), "—", ""});
            modelo.addRow(new Object[]{entidad.getEtiqueta(), "Última actividad",
                fecha(entidad.getUltima()), "—", ""});
        }
    }

    /**
     * The result and its cross activity must not be null. All three tables are emptied before
     * being refilled.
     */
    private void cargarActividadCruzada(ResultadoAnalisisBase resultado) {
        ResultadoActividadCruzada actividad = resultado.getActividadCruzada();

        DefaultTableModel modeloCoincidencias = modelo(tablaCoincidencias);
        modeloCoincidencias.setRowCount(0);
        for (ResultadoCoincidenciaAnalitica coincidencia : actividad.getCoincidenciasEspacioTemporales()) {
            String criterio = coincidencia.getCriterioEspacial().getTextoVisible();
            // The spatial description is appended only when non-empty, to avoid a dangling
            // separator.
            if (!coincidencia.getDescripcionEspacial().isEmpty()) {
                criterio += " — " + coincidencia.getDescripcionEspacial();
            }
            modeloCoincidencias.addRow(new Object[]{
                coincidencia.getIdCoincidencia(), fecha(coincidencia.getMomentoInicial()),
                coincidencia.getEntidadesVisible(), criterio,
                formatearDuracion(coincidencia.getDiferenciaSegundos()),
                coincidencia.getEventosVisible()
            });
        }

        DefaultTableModel modeloSucesiones = modelo(tablaSucesiones);
        modeloSucesiones.setRowCount(0);
        for (ResultadoSucesionAnalitica sucesion : actividad.getSucesiones()) {
            modeloSucesiones.addRow(new Object[]{
                fecha(sucesion.getMomentoPrecedente()), sucesion.getPrecedente(),
                sucesion.getSiguiente(), formatearDuracion(sucesion.getIntervaloSegundos()),
                sucesion.getRelacionEspacial(), sucesion.getOcurrenciaVisible()
            });
        }

        DefaultTableModel modeloAlternancias = modelo(tablaAlternancias);
        modeloAlternancias.setRowCount(0);
        for (ResultadoAlternanciaAnalitica alternancia : actividad.getAlternancias()) {
            modeloAlternancias.addRow(new Object[]{
                alternancia.getEntidadesVisible(), alternancia.getPatronVisible(),
                alternancia.getOcurrencias(),
                formatearDuracion(Math.round(alternancia.getVentanaMediaSegundos())),
                alternancia.getOcurrenciasCompatiblesEspacialmente() + "/"
                        + alternancia.getOcurrencias() + " compatibles - "
                        + alternancia.getCriterioEspacial()
            });
        }

        // With rows present, selecting the first one shows its detail. With no rows nothing can be
        // selected, so the detail is cleared explicitly.
        if (modeloCoincidencias.getRowCount() > 0) {
            tablaCoincidencias.setRowSelectionInterval(0, 0);
        } else {
            limpiarDetalleCoincidencia();
        }
        if (modeloAlternancias.getRowCount() > 0) {
            tablaAlternancias.setRowSelectionInterval(0, 0);
        } else {
            limpiarDetalleAlternancia();
        }
    }

    private void cargarTablaHallazgos(ResultadoAnalisisBase resultado) {
        DefaultTableModel m = modelo(tablaHallazgos);
        m.setRowCount(0);
        if (resultado == null || resultado.getHallazgos() == null) return;
        for (ResultadoHallazgoAnalitico h : resultado.getHallazgos().getHallazgos()) {
            m.addRow(new Object[]{
                h.getIdHallazgo(), h.getTipo().getTextoVisible(), h.getEntidades(),
                h.getDescripcion(), h.getEventosRelacionados(), buscarCodigoFigura(h)
            });
        }
    }

    private void cargarTablaCronologia(ResultadoAnalisisBase resultado) {
        DefaultTableModel m = modelo(tablaCronologia);
        m.setRowCount(0);
        if (resultado == null || resultado.getCronologia() == null) return;
        for (RegistroCronologiaAnalitica r : resultado.getCronologia().getRegistros()) {
            m.addRow(new Object[]{
                fecha(r.getMomento()), r.getReferenciasVisible(), r.getTipoEvento(),
                r.getEntidades(), r.getCeldaLocalidad(), r.getEventosVisible(),
                r.getObservacion()
            });
        }
    }

    /**
     * Only evidences from the analysis currently loaded are considered. An evidence matches when
     * its origin reference equals the finding id, or equals the finding's own origin reference.
     * The second case applies only when that reference is non-empty, so an empty reference never
     * matches an empty one. The first match wins, and an empty code shows as "—".
     */
    private String buscarCodigoFigura(ResultadoHallazgoAnalitico hallazgo) {
        if (hallazgo == null || ultimoResultado == null || evidenciasMostradas == null) return "—";
        for (EvidenciaCartograficaAnalitica e : evidenciasMostradas) {
            if (e == null || !ultimoResultado.getIdAnalisis().equals(e.getIdAnalisis())) continue;
            String referencia = e.getReferenciaOrigen();
            if (hallazgo.getIdHallazgo().equals(referencia)
                    || (!hallazgo.getReferenciaOrigen().isEmpty()
                    && hallazgo.getReferenciaOrigen().equals(referencia))) {
                return e.getCodigo().isEmpty() ? "—" : e.getCodigo();
            }
        }
        return "—";
    }

    private void actualizarFigurasHallazgos() {
        if (ultimoResultado == null || ultimoResultado.getHallazgos() == null) return;
        DefaultTableModel m = modelo(tablaHallazgos);
        List<ResultadoHallazgoAnalitico> hallazgos =
                ultimoResultado.getHallazgos().getHallazgos();
        // Column 5 holds the figure code, the sixth value written by cargarTablaHallazgos. If the
        // row count no longer equals the number of findings, or that column is missing, the whole
        // table is rebuilt. Otherwise only the codes are refreshed in place.
        if (m.getRowCount() != hallazgos.size() || m.getColumnCount() < 6) {
            cargarTablaHallazgos(ultimoResultado);
            return;
        }
        for (int i = 0; i < hallazgos.size(); i++) {
            m.setValueAt(buscarCodigoFigura(hallazgos.get(i)), i, 5);
        }
    }

    private void cargarTimelineCruzado(ResultadoAnalisisBase resultado) {
        if (panelTimelineIntegral == null) return;
        // A null icon means no dated events were found, and the panel shows a message instead.
        javax.swing.ImageIcon icono = GeneradorTimelineAnalisis.generar(resultado);
        panelTimelineIntegral.cargarLegado(icono, icono == null
                ? "No hay eventos con fecha válida para construir el timeline."
                : "Vista temporal histórica.");
    }

    /**
     * This overload is chosen by the static type: a unified result goes to cargar, and a base
     * result goes to cargarLegado.
     */
    private void cargarTimelineCruzado(ResultadoAnalisisUnificado resultado) {
        if (panelTimelineIntegral == null) return;
        panelTimelineIntegral.cargar(resultado);
    }

}
