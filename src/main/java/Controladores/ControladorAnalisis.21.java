package Controladores;
import Herramientas.GeneradorGraficosAnalisis;
import Modelo.Analisis.ContextoConsultaReferenciasHallazgo;
import Modelo.Analisis.RegistroCronologiaUnificada;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoHallazgoUnificado;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoSintesisAnaliticaUnificada;
import Modelo.Analisis.ResumenEntidadAnalitica;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class ControladorAnalisis {

    private final JTabbedPane tabVistas;
    // Selector y gráfico de perfiles unificados.
    private JComboBox<String> cmbEntidadPerfilVisual;
    private JLabel lblGraficoPerfilVisual;
    private boolean actualizandoSelectorPerfilVisual;
    private final JTabbedPane tabPorAbonado;

    private final JTable tablaGprs;
    private final JTable tablaComparativo;

    // Los hallazgos unificados mostrados se alinean por fila con la tabla de hallazgos.
    private final JTable tablaHallazgos;
    private final JTable tablaCronologia;
    private List<Object> hallazgosUnificadosMostrados;
    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;
    private ResultadoAnalisisBase ultimoResultado;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    // ── Carga de resultados en la interfaz ───────────────────────────────────

    // Vuelca la síntesis ya agregada en las tablas de perfiles, GPRS, hallazgos y cronología.
    private void cargarSintesisAnaliticaUnificada(ResultadoAnalisisUnificado resultado) {
        DefaultTableModel perfiles = modelo(tablaComparativo), gprs = modelo(tablaGprs), hallazgos = modelo(tablaHallazgos), cronologia = modelo(tablaCronologia);
        // All four tables and the findings list are emptied before the null check, so a null
        // result or a result without a synthesis leaves empty views and never rows from the
        // previous result.
        perfiles.setRowCount(0); gprs.setRowCount(0); hallazgos.setRowCount(0); cronologia.setRowCount(0);
        hallazgosUnificadosMostrados = new ArrayList<>();
        if(resultado == null || resultado.getSintesis() == null) { return; }
        // Without a summary the total is 0, and agregarMetricaPerfilUnificado then shows "—"
        // instead of a percentage.
        ResultadoSintesisAnaliticaUnificada sintesis = resultado.getSintesis(); long totalRegistros = resultado.getResumen()==null?0:resultado.getResumen().getRegistrosTotales();
        for(ResultadoPerfilEntidadUnificado p : sintesis.getPerfiles()) {
            // Both repositories are checked first. Only when that fails does a nonzero OTRAS
            // FUENTES count pick the external-source text.
            agregarMetricaPerfilUnificado(perfiles, p, "Registros relacionados", p.getRegistros(), totalRegistros, p.apareceEnAmbosRepositorios()?"Presente en LLAMADAS/SMS/GPRS y OTRAS FUENTES.":p.getRegistrosOtrasFuentes()>0?"Entidad observada en OTRAS FUENTES.":"Entidad observada en LLAMADAS/SMS/GPRS.");
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Repositorios","GENERAL "+p.getRegistrosLlamadasSmsGprs()+" · OTRAS "+p.getRegistrosOtrasFuentes(),"—",p.isAbonadoConocido()?"Abonado conocido":"Entidad observada"});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Tipos de evento","Llamadas "+p.getLlamadas()+" · SMS "+p.getSms()+" · GPRS "+p.getGprs()+" · Otros "+p.getOtros(),"—","Clasificación sobre los registros donde participa la entidad."});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Días activos",p.getDiasActivos(),"—",""});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Relaciones directas",p.getRelacionesDirectas(),"—",""});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Coincidencias temporales",p.getCoincidenciasTemporales(),"—",""});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Coincidencias espaciales",p.getCoincidenciasEspaciales(),"—",p.getObservacionesEspaciales()<=0?"Sin observación espacial atribuible a esta entidad.":p.getObservacionesEspaciales()+" observación(es) espaciales atribuibles."});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Viajes / desplazamientos relevantes",p.getViajes(),"—",""});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Geografía",p.getCeldas()+" celda(s) · "+p.getLocalidades()+" localidad(es) · "+p.getProvincias()+" provincia(s)","—",p.getFuentesOtras()>0?p.getFuentesOtras()+" fuente(s) externa(s) relacionadas.":""});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Identidad técnica","IMEI "+p.getImeiDistintos()+" · IMSI "+p.getImsiDistintos()+" · IP "+p.getIpDistintas(),"—","Los identificadores técnicos no equivalen por sí solos a identidad personal."});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Primera actividad",fecha(p.getPrimera()),"—",""});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Última actividad",fecha(p.getUltima()),"—",""});
            // A GPRS row is added only for profiles with at least one GPRS event.
            if(p.getGprs()>0) gprs.addRow(new Object[]{p.getEntidadVisible(),p.getGprs(),p.getDiasActivos(),p.getCeldas(),p.getLocalidades(),fecha(p.getPrimera()),fecha(p.getUltima())});
        }
        // Rows are added in the same order as hallazgosUnificadosMostrados, so a model row index
        // of the findings table is also an index into that list. The reference column says the
        // full universe opens when the finding has a query context; otherwise it shows how many
        // sample references were kept.
        for(ResultadoHallazgoUnificado h:sintesis.getHallazgos()) { hallazgosUnificadosMostrados.add(h); hallazgos.addRow(new Object[]{h.getId(),h.getCategoria()+" · "+h.getTipo(),h.getEntidades(),h.getDescripcion()+(h.getCriterios().isEmpty()?"":" Criterios: "+h.getCriterios()+"."), ContextoConsultaReferenciasHallazgo.obtener(h)!=null?"Universo completo al abrir":h.getEvidenciasMuestra().size()+" referencia(s) conservada(s)",  "—"}); }
        for(RegistroCronologiaUnificada r:sintesis.getCronologia()) cronologia.addRow(new Object[]{fecha(r.getMomento()),r.getId(),r.getTipo(),r.getEntidades(),r.getContexto().isEmpty()?"—":r.getContexto(),r.getEvidenciasVisible(),r.getObservacion()});
        actualizarSelectorPerfilesVisuales();
        tablaComparativo.setToolTipText("HF38 8C7: perfiles consolidados de abonados y entidades observadas. Una entidad externa no se convierte automáticamente en abonado.");
        tablaGprs.setToolTipText("Actividad GPRS dentro del perfil analítico cuando existe ese tipo de evento.");
        tablaHallazgos.setToolTipText("Hallazgos analíticos y explicables provenientes de relaciones, tiempo, espacio, movilidad, patrones compuestos e identidad técnica.");
        tablaCronologia.setToolTipText("Cronología analítica relevante: ordena hechos/hallazgos, no replica todos los registros. Cada fila conserva referencias al evento GENERAL o al registro de OTRAS FUENTES.");
    }

    /**
     * This rebuilds only the profiles table, limited to the entity whose key matches the filter
     * ignoring case. A null filter shows every profile. Null profiles are skipped and no GPRS rows
     * are written.
     */
    private void cargarTablaPerfilesUnificadaSeleccion(ResultadoAnalisisUnificado resultado, ResultadoPerfilEntidadUnificado filtro) {
        DefaultTableModel perfiles = modelo(tablaComparativo);
        perfiles.setRowCount(0);
        if(resultado == null || resultado.getSintesis() == null) {
            return;
        }
        long totalRegistros = resultado.getResumen() == null ? 0 : resultado.getResumen().getRegistrosTotales();
        for(ResultadoPerfilEntidadUnificado p : resultado.getSintesis().getPerfiles()) {
            if(p == null) {
                continue;
            }
            // The comparison is case-insensitive on getClaveEntidad.
            if(filtro != null && !p.getClaveEntidad().equalsIgnoreCase(filtro.getClaveEntidad())) {
                continue;
            }
            agregarMetricaPerfilUnificado(perfiles, p, "Registros relacionados", p.getRegistros(), totalRegistros,
                    p.apareceEnAmbosRepositorios() ? "Presente en LLAMADAS/SMS/GPRS y OTRAS FUENTES."
                            : p.getRegistrosOtrasFuentes() > 0 ? "Entidad observada en OTRAS FUENTES."
                            : "Entidad observada en LLAMADAS/SMS/GPRS.");
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Repositorios","GENERAL "+p.getRegistrosLlamadasSmsGprs()+" · OTRAS "+p.getRegistrosOtrasFuentes(),"—",p.isAbonadoConocido()?"Abonado conocido":"Entidad observada"});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Tipos de evento","Llamadas "+p.getLlamadas()+" · SMS "+p.getSms()+" · GPRS "+p.getGprs()+" · Otros "+p.getOtros(),"—","Clasificación sobre los registros donde participa la entidad."});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Días activos",p.getDiasActivos(),"—",""});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Relaciones directas",p.getRelacionesDirectas(),"—",""});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Coincidencias temporales",p.getCoincidenciasTemporales(),"—",""});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Coincidencias espaciales",p.getCoincidenciasEspaciales(),"—",p.getObservacionesEspaciales()<=0?"Sin observación espacial atribuible a esta entidad.":p.getObservacionesEspaciales()+" observación(es) espaciales atribuibles."});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Viajes / desplazamientos relevantes",p.getViajes(),"—",""});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Geografía",p.getCeldas()+" celda(s) · "+p.getLocalidades()+" localidad(es) · "+p.getProvincias()+" provincia(s)","—",p.getFuentesOtras()>0?p.getFuentesOtras()+" fuente(s) externa(s) relacionadas.":""});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Identidad técnica","IMEI "+p.getImeiDistintos()+" · IMSI "+p.getImsiDistintos()+" · IP "+p.getIpDistintas(),"—","Los identificadores técnicos no equivalen por sí solos a identidad personal."});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Primera actividad",fecha(p.getPrimera()),"—",""});
            perfiles.addRow(new Object[]{p.getEntidadVisible(),"Última actividad",fecha(p.getUltima()),"—",""});
        }
    }

    /**
     * This adds one metric row whose percentage is valor over total.
     */
    private void agregarMetricaPerfilUnificado(DefaultTableModel modelo, ResultadoPerfilEntidadUnificado perfil,
                                               String metrica, long valor, long total, String observacion) {
        // Locale.ROOT keeps a dot as the decimal separator. For example, valor 25 and total 200
        // give "12.50 %". A total of 0 or less gives "—", so there is no division by zero.
        String porcentaje = total <= 0 ? "—" : String.format(Locale.ROOT, "%.2f %%", valor * 100d / (double) total);
        modelo.addRow(new Object[]{perfil.getEntidadVisible(), metrica, valor, porcentaje, observacion == null ? "" : observacion});
    }

    /**
     * This refills the profile selector from the latest result, keeps the previous choice when it
     * still exists, and then redraws the chart.
     */
    private void actualizarSelectorPerfilesVisuales() {
        if(cmbEntidadPerfilVisual == null || lblGraficoPerfilVisual == null) { return; }
        String seleccionAnterior = cmbEntidadPerfilVisual.getSelectedItem() == null ? "" : cmbEntidadPerfilVisual.getSelectedItem().toString();
        // The flag stays true while the items are rebuilt. The finally block clears it even if
        // rebuilding throws.
        actualizandoSelectorPerfilVisual = true;
        try {
            cmbEntidadPerfilVisual.removeAllItems();
            // Index 0 is always the general comparison entry, so profile i sits at combo index i +
            // 1. The chart, references and sync methods all subtract one on that basis.
            cmbEntidadPerfilVisual.addItem("COMPARATIVA GENERAL");
            if(ultimoResultadoUnificado != null && ultimoResultadoUnificado.getSintesis() != null) {
                for(ResultadoPerfilEntidadUnificado p : ultimoResultadoUnificado.getSintesis().getPerfiles()) {
                    if(p != null) { cmbEntidadPerfilVisual.addItem(p.getEntidadVisible()); }
                }
            } else if(ultimoResultado != null) {
                for(ResumenEntidadAnalitica p : ultimoResultado.getResumenesEntidades()) {
                    if(p != null) { cmbEntidadPerfilVisual.addItem(p.getEtiqueta()); }
                }
            }
            // A previous selection is restored by its visible text. Clearing seleccionAnterior on
            // a match marks it as found.
            if(!seleccionAnterior.isEmpty()) {
                for(int i = 0; i < cmbEntidadPerfilVisual.getItemCount(); i++) {
                    if(seleccionAnterior.equals(cmbEntidadPerfilVisual.getItemAt(i))) { cmbEntidadPerfilVisual.setSelectedIndex(i); seleccionAnterior = ""; break; }
                }
            }
            // If the previous entry no longer exists, the selection falls back to the general
            // comparison.
            if(!seleccionAnterior.isEmpty() && cmbEntidadPerfilVisual.getItemCount() > 0) { cmbEntidadPerfilVisual.setSelectedIndex(0); }
        } finally { actualizandoSelectorPerfilVisual = false; }
        // The chart is redrawn only after the flag is cleared.
        actualizarGraficoPerfilVisual();
    }

    /**
     * This draws either the comparison of all profiles (index 0) or the chart for a single
     * profile, then refreshes the metrics table and the references.
     */
    private void actualizarGraficoPerfilVisual() {
        if(cmbEntidadPerfilVisual == null || lblGraficoPerfilVisual == null) { return; }
        int indice = cmbEntidadPerfilVisual.getSelectedIndex();
        // A negative index means nothing is selected. The chart and the cartographic selection are
        // both cleared.
        if(indice < 0) {
            lblGraficoPerfilVisual.setIcon(null);
            lblGraficoPerfilVisual.setText("Sin perfiles calculados para la selección actual.");
            seleccionCartograficaActual = null;
            actualizarEstadoAccionesCartograficas();
            return;
        }
        int ancho = anchoGrafico(lblGraficoPerfilVisual,1500);
        int alto  = altoGrafico(lblGraficoPerfilVisual,900);
        ImageIcon icono = null;
        // The unified result takes priority over the base result, in the same order the selector
        // was filled, so the combo index lines up with the list read here.
        if(ultimoResultadoUnificado != null && ultimoResultadoUnificado.getSintesis() != null) {
            List<ResultadoPerfilEntidadUnificado> perfiles = ultimoResultadoUnificado.getSintesis().getPerfiles();
            if(indice == 0) {
                icono = GeneradorGraficosAnalisis.generarComparativaPerfilesUnificados(perfiles, ancho, alto);
            } else if(indice - 1 < perfiles.size()) {
                icono = GeneradorGraficosAnalisis.generarPerfilAnalitico(perfiles.get(indice - 1), ultimoResultadoUnificado, ancho, alto);
            }
        } else if(ultimoResultado != null) {
            List<ResumenEntidadAnalitica> perfiles = ultimoResultado.getResumenesEntidades();
            if(indice == 0) {
                icono = GeneradorGraficosAnalisis.generarComparativaPerfilesHistoricos(perfiles, ancho, alto);
            } else if(indice - 1 < perfiles.size()) {
                icono = GeneradorGraficosAnalisis.generarPerfilAnalitico(perfiles.get(indice - 1), ultimoResultado, ancho, alto);
            }
        }
        lblGraficoPerfilVisual.setHorizontalAlignment(SwingConstants.CENTER);
        lblGraficoPerfilVisual.setVerticalAlignment(SwingConstants.TOP);
        lblGraficoPerfilVisual.setText(icono == null ? "Sin métricas suficientes para representar este perfil." : "");
        lblGraficoPerfilVisual.setIcon(icono);
        lblGraficoPerfilVisual.setToolTipText("Perfil descriptivo del universo calculado. No atribuye identidad personal por IMEI, IMSI o IP.");
        // These run after the chart, so the metrics table and the cartographic selection follow
        // the same selected index.
        actualizarTablaMetricasPerfilSeleccionado();
        actualizarReferenciasPerfilVisualSeleccionado();
    }

    // Publica la selección cartográfica del perfil elegido en el selector visual.
    private void actualizarReferenciasPerfilVisualSeleccionado() {
        // The selection is cleared first, so every early return leaves no stale selection behind.
        seleccionCartograficaActual = null;
        if(cmbEntidadPerfilVisual == null || ultimoResultadoUnificado == null || ultimoResultadoUnificado.getSintesis() == null) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        int indice = cmbEntidadPerfilVisual.getSelectedIndex();
        // Index 0, the general comparison, or no selection has no single entity, so nothing is
        // published.
        if(indice <= 0) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        List<ResultadoPerfilEntidadUnificado> perfiles = ultimoResultadoUnificado.getSintesis().getPerfiles();
        int indicePerfil = indice - 1;
        if(indicePerfil < 0 || indicePerfil >= perfiles.size()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        ResultadoPerfilEntidadUnificado perfil = perfiles.get(indicePerfil);
        publicarSeleccionPerfil(perfil);
    }

    // Publica la selección cartográfica de la entidad y métrica de la fila elegida en la tabla de perfiles.
    private void seleccionarPerfilTablaActual() {
        // Outside the PERFILES tab the method returns without touching the current selection.
        if(!"PERFILES".equalsIgnoreCase(tituloSeleccionado(tabVistas))) { return; }
        seleccionCartograficaActual = null;
        if(tablaComparativo == null || ultimoResultadoUnificado == null || ultimoResultadoUnificado.getSintesis() == null) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        int filaVista = tablaComparativo.getSelectedRow();
        if(filaVista < 0) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        // The selected row is a view index and must be converted before reading the model, because
        // sorting or filtering can reorder rows.
        int filaModelo = tablaComparativo.convertRowIndexToModel(filaVista);
        if(filaModelo < 0 || filaModelo >= tablaComparativo.getModel().getRowCount()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        // Column 0 holds the visible entity and column 1 the metric name, as written by the
        // profile loaders.
        Object valorEntidad = tablaComparativo.getModel().getValueAt(filaModelo, 0);
        Object valorMetrica = tablaComparativo.getModel().getColumnCount() > 1 ? tablaComparativo.getModel().getValueAt(filaModelo, 1) : null;
        String entidadVisible = valorEntidad == null ? "" : valorEntidad.toString().trim();
        String metrica = valorMetrica == null ? "" : valorMetrica.toString().trim();
        if(entidadVisible.isEmpty()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        // The profile is matched by its visible text, not by its key. A row whose text matches no
        // profile publishes nothing.
        ResultadoPerfilEntidadUnificado perfil = buscarPerfilUnificadoPorEntidadVisible(entidadVisible);
        if(perfil == null) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        publicarSeleccionMetricaPerfil(perfil, metrica);
    }

    /**
     * This routes by the active subtab. Contacts and GPRS subtabs use their own selection.
     * Otherwise a selected row in the profiles table takes precedence over the combo entry.
     */
    private void sincronizarSeleccionPerfilesConVistaActiva() {
        seleccionCartograficaActual = null;
        String subvista = tituloSeleccionado(tabPorAbonado);
        if("Todos los contactos".equalsIgnoreCase(subvista) || "Contactos".equalsIgnoreCase(subvista)) {
            seleccionarContactoPorAbonadoActual();
            return;
        }
        if("GPRS".equalsIgnoreCase(subvista)) {
            seleccionarGprsActual();
            return;
        }
        if(cmbEntidadPerfilVisual == null || ultimoResultadoUnificado == null || ultimoResultadoUnificado.getSintesis() == null) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        // A table row selection wins over the combo, so the published metric matches the row.
        if(tablaComparativo != null && tablaComparativo.getSelectedRow() >= 0) {
            seleccionarPerfilTablaActual();
            return;
        }
        int indice = cmbEntidadPerfilVisual.getSelectedIndex();
        if(indice <= 0) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        List<ResultadoPerfilEntidadUnificado> perfiles = ultimoResultadoUnificado.getSintesis().getPerfiles();
        int indicePerfil = indice - 1;
        if(indicePerfil < 0 || indicePerfil >= perfiles.size()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        publicarSeleccionPerfil(perfiles.get(indicePerfil));
    }

    /**
     * The match trims the text and ignores case. If two profiles share visible text, the first one
     * in synthesis order is returned.
     */
    private ResultadoPerfilEntidadUnificado buscarPerfilUnificadoPorEntidadVisible(String entidadVisible) {
        if(entidadVisible == null || ultimoResultadoUnificado == null || ultimoResultadoUnificado.getSintesis() == null) {
            return null;
        }
        String buscada = entidadVisible.trim();
        if(buscada.isEmpty()) {
            return null;
        }
        for(ResultadoPerfilEntidadUnificado perfil : ultimoResultadoUnificado.getSintesis().getPerfiles()) {
            if(perfil != null && perfil.getEntidadVisible() != null
                    && buscada.equalsIgnoreCase(perfil.getEntidadVisible().trim())) {
                return perfil;
            }
        }
        return null;
    }

}
