package Controladores;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoRelacionalUnificado;
import Modelo.Analisis.ResultadoSintesisAnaliticaUnificada;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.UniversoDatosAnalisis;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

/**
 * Drives the analysis tabs' help dialogs and table context menus. The help texts read the last
 * stored result and universe, so they describe the analysis already calculated and never
 * recalculate it.
 */
public class ControladorAnalisis {

    private final Component parent;
    private final JTabbedPane tabVistas;
    private final JTabbedPane tabRelaciones;
    private final JTabbedPane tabActividadCruzada;
    private final JTabbedPane tabZonas;
    private final JTabbedPane tabPorAbonado;
    private final JTabbedPane tabReporte;
    private JTabbedPane tabIdentidadesTecnicas;
    private final List<CriterioAnalisisPersonalizado> criteriosAnalisisPersonalizados = new ArrayList<CriterioAnalisisPersonalizado>();
    /**
     * Read each time a table menu opens to decide which menu actions are enabled.
     */
    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual;
    private ResultadoAnalisisUnificado ultimoResultadoUnificado;
    private UniversoDatosAnalisis ultimoUniversoDatos;

    /**
     * Adds the help, base events and map menu to a table. A null table is ignored.
     */
    private void instalarMenuContextual(JTable tabla) {
        if (tabla == null) return;
        JPopupMenu menu = new JPopupMenu();
        JMenuItem ayuda = new JMenuItem("¿Qué significa esta vista?");
        ayuda.addActionListener(e -> mostrarAyudaVistaActual());
        menu.add(ayuda);
        menu.addSeparator();
        JMenuItem eventos = new JMenuItem("Ver eventos base");
        eventos.addActionListener(e -> verEventosSeleccionados());
        menu.add(eventos);
        JMenuItem mapa = new JMenuItem("Ver en mapa");
        mapa.addActionListener(e -> verSeleccionEnMapa());
        menu.add(mapa);

        tabla.addMouseListener(new MouseAdapter() {
            // Both press and release are checked because platforms differ on which of the two
            // reports isPopupTrigger.
            @Override public void mousePressed(MouseEvent e) { preparar(e); }
            @Override public void mouseReleased(MouseEvent e) { preparar(e); }
            private void preparar(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                int fila = tabla.rowAtPoint(e.getPoint());
                // Right-clicking a row outside the selection selects only that row, so the menu
                // acts on what the user points at. Right-clicking inside an existing selection
                // keeps the multi-row selection. rowAtPoint gives -1 below the last row, and the
                // selection is then left unchanged.
                if (fila >= 0 && !tabla.isRowSelected(fila)) tabla.setRowSelectionInterval(fila, fila);
                // Menu items are enabled from the current cartographic selection at the moment the
                // menu opens, not from the clicked row. With no selection both items are disabled
                // and only the help entry is usable.
                ConsultaReferenciasContextualesAnaliticas consultaContextual = seleccionCartograficaActual == null
                        ? null : ContextoConsultaReferenciasSolicitud.obtener(seleccionCartograficaActual);
                // Base events need only a contextual query or references. The map needs
                // references, so a selection with only a contextual query enables events but not
                // the map.
                boolean hayReferenciaDocumental = seleccionCartograficaActual != null
                        && (consultaContextual != null || seleccionCartograficaActual.tieneReferencias());
                boolean hayReferenciaCartografica = seleccionCartograficaActual != null
                        && seleccionCartograficaActual.tieneReferencias();
                eventos.setEnabled(hayReferenciaDocumental);
                mapa.setEnabled(hayReferenciaCartografica);
                menu.show(tabla, e.getX(), e.getY());
            }
        });
    }


    /**
     * Chooses the help text from the selected main tab and, where one exists, its selected
     * sub-tab. Titles are compared as literal strings, ignoring case, so renaming a tab silently
     * falls through to the summary help.
     */
    private void mostrarAyudaVistaActual() {
        String principal = tituloSeleccionado(tabVistas);
        String secundaria = "";
        String titulo = principal;
        String cuerpo;
        if ("IDENTIDADES TÉCNICAS".equalsIgnoreCase(principal)) {
            secundaria = tituloSeleccionado(tabIdentidadesTecnicas);
            // Only this branch omits the separator when the sub-tab title is blank. The other
            // branches always append " · ", even after an empty title.
            titulo = secundaria == null || secundaria.trim().isEmpty() ? principal : principal + " · " + secundaria;
            cuerpo = ayudaIdentidadesTecnicas(secundaria);
        } else if ("RELACIONES".equalsIgnoreCase(principal)) {
            secundaria = tituloSeleccionado(tabRelaciones);
            titulo = principal + " · " + secundaria;
            cuerpo = ayudaRelaciones(secundaria);
        } else if ("TIEMPO Y COINCIDENCIAS".equalsIgnoreCase(principal)) {
            secundaria = tituloSeleccionado(tabActividadCruzada);
            titulo = principal + " · " + secundaria;
            cuerpo = ayudaTiempo(secundaria);
        } else if ("ZONAS Y MOVILIDAD".equalsIgnoreCase(principal)) {
            secundaria = tituloSeleccionado(tabZonas);
            titulo = principal + " · " + secundaria;
            cuerpo = ayudaZonas(secundaria);
        } else if ("PERFILES".equalsIgnoreCase(principal) || "Por abonado".equalsIgnoreCase(principal)) {
            secundaria = tituloSeleccionado(tabPorAbonado);
            titulo = principal + " · " + secundaria;
            cuerpo = ayudaPorAbonado(secundaria);
        } else if ("REPORTE".equalsIgnoreCase(principal)) {
            secundaria = tituloSeleccionado(tabReporte);
            titulo = principal + " · " + secundaria;
            cuerpo = ayudaReporte(secundaria);
        } else if ("COMUNICACIONES / TÉCNICA".equalsIgnoreCase(principal)) {
            cuerpo = ayudaComunicacionesTecnicaActual();
        } else if ("PREPARACIÓN".equalsIgnoreCase(principal)) {
            cuerpo = ayudaPreparacionCriteriosUniverso();
        } else {
            cuerpo = ayudaResumenActual();
        }
        // Each help body is an HTML fragment. The fixed-width div makes the dialog wrap long text
        // instead of growing one very wide line.
        JOptionPane.showMessageDialog(parent, "<html><div style='width:560px'>" + cuerpo + "</div></html>",
                "BELDELOR - " + titulo, JOptionPane.INFORMATION_MESSAGE);
    }

    private String ayudaPreparacionCriteriosUniverso() {
        // No conditions means zero groups, and grouping is then skipped entirely.
        int condiciones = criteriosAnalisisPersonalizados == null ? 0 : criteriosAnalisisPersonalizados.size();
        int grupos = condiciones == 0 ? 0 : agruparCriteriosAnalisis().size();
        // Initial capacity roughly matches the fixed text below, so the builder rarely has to
        // grow.
        StringBuilder sb = new StringBuilder(5200);
        sb.append("<b>PREPARACIÓN · CRITERIOS DEL UNIVERSO</b><br><br>")
          .append("Esta pantalla no contiene resultados: aquí se decide <b>qué registros entran al análisis</b>. Piense el proceso en dos pasos: primero se elige el universo base y después, si hace falta, se lo reduce con criterios.<br><br>")
          .append("<b>1. UNIVERSO BASE</b><br>")
          .append("Seleccione LLAMADAS/SMS/GPRS, OTRAS FUENTES o AMBOS y marque los abonados y/o fuentes que quiera considerar. Eso define el conjunto máximo posible.<br><br>")
          .append("<b>2. ALCANCE</b><br>")
          .append("• <b>Todo el universo seleccionado:</b> no se aplican las filas de criterios; ANALIZAR usa todo lo seleccionado arriba.<br>")
          .append("• <b>Criterios personalizados:</b> las condiciones de la tabla reducen ese universo base.<br><br>")
          .append("<b>3. CÓMO AGREGAR UNA CONDICIÓN</b><br>")
          .append("Elija <b>CAMPO</b>, <b>CONDICIÓN</b> y escriba el <b>VALOR</b>. Luego pulse AGREGAR CRITERIO. La primera condición de cada grupo aparece como <b>INICIO</b>; no necesita vínculo con una condición anterior.<br>")
          .append("Ejemplo simple: <b>Entidad / número · Es igual a · 2615550100</b>. Sólo entran registros donde ese número figure como uno de los extremos o como identificador numérico disponible en el registro.<br><br>")
          .append("<b>4. Y / O / EXCLUIR</b><br>")
          .append("A partir de la segunda condición del mismo grupo, <b>CON ANTERIOR</b> indica cómo combinarla:<br>")
          .append("• <b>Y</b>: el mismo registro debe cumplir también la nueva condición.<br>")
          .append("• <b>O</b>: alcanza con que cumpla la condición anterior o la nueva.<br>")
          .append("• <b>EXCLUIR</b>: parte de lo que ya venía cumpliendo y quita los registros que cumplen la nueva condición.<br><br>")
          .append("<b>5. GRUPOS</b><br>")
          .append("Un grupo funciona como un paréntesis. Use <b>NUEVO GRUPO</b> cuando quiera separar bloques lógicos. <b>VÍNCULO ENTRE GRUPOS</b> combina el grupo completo con el anterior.<br>")
          .append("Ejemplo: <b>(Provincia = MENDOZA O Provincia = SAN JUAN) Y Tipo de evento = Llamada</b>.<br>")
          .append("Grupo 1: Provincia = MENDOZA; segunda condición con O: Provincia = SAN JUAN.<br>")
          .append("Grupo 2: Tipo de evento = Llamada; vínculo entre grupos = Y.<br><br>")
          .append("Ejemplo de exclusión: <b>Provincia = MENDOZA, pero no Localidad = GODOY CRUZ</b>.<br>")
          .append("Grupo 1: Provincia = MENDOZA.<br>")
          .append("Grupo 2: Localidad = GODOY CRUZ; vínculo entre grupos = EXCLUIR.<br><br>")
          .append("<b>6. PREVISUALIZAR Y ANALIZAR</b><br>")
          .append("PREVISUALIZAR UNIVERSO sólo cuenta los registros que entrarían; es opcional, recorre la Base de Datos en segundo plano y no calcula relaciones, viajes, perfiles ni RED.<br>")
          .append("ANALIZAR ejecuta las familias seleccionadas sobre ese universo efectivo. Al finalizar, BELDELOR abre RESUMEN automáticamente.<br>")
          .append("<b>PREPARACIÓN no contiene resultados:</b> sólo define el universo que será calculado.<br><br>")
          .append("<b>REGLA PRÁCTICA</b><br>")
          .append("Si sólo quiere buscar una entidad, una provincia, una celda, un IMEI, etc., use <b>un único grupo</b>. Cree grupos recién cuando necesite combinar bloques con Y, O o EXCLUIR. Las condiciones se conservan en el orden lógico en que fueron agregadas.<br><br>")
          .append("<b>Configuración actual:</b> ").append(condiciones).append(" condición(es) en ").append(grupos).append(" grupo(s).");
        return sb.toString();
    }

    /**
     * Explains event composition and technical identifiers for the stored result. Without a
     * summary, it returns a prompt to run the analysis instead.
     */
    private String ayudaComunicacionesTecnicaActual() {
        if (ultimoResultadoUnificado == null || ultimoResultadoUnificado.getResumen() == null) {
            return "<b>Comunicaciones / Técnica</b><br><br>Todavía no hay un análisis vigente para explicar. Vuelva a <b>PREPARACIÓN</b> y pulse <b>ANALIZAR</b>.";
        }
        ResumenUniversoAnaliticoUnificado r = ultimoResultadoUnificado.getResumen();
        ResultadoIdentidadTecnicaUnificada tecnica = ultimoResultadoUnificado.getIdentidadTecnica();
        StringBuilder sb = new StringBuilder(900);
        sb.append("<b>¿QUÉ MUESTRA COMUNICACIONES / TÉCNICA?</b><br><br>")
          .append("Esta vista resume la <b>composición de eventos</b> y los datos técnicos del mismo universo ya calculado; no vuelve a ejecutar el análisis.<br><br>")
          .append("<b>Llamadas:</b> ").append(r.getLlamadas())
          .append(" · <b>SMS:</b> ").append(r.getSms())
          .append(" · <b>GPRS:</b> ").append(r.getGprs())
          .append(" · <b>Otros:</b> ").append(r.getOtros())
          .append("<br><b>Registros totales:</b> ").append(r.getRegistrosTotales());
        // The identifier counts are shown only when at least one record carries technical data.
        // Otherwise a single line states that none is usable.
        if (tecnica != null && tecnica.getRegistrosConDatoTecnico() > 0L) {
            sb.append("<br><br><b>Identidad técnica disponible:</b> ").append(tecnica.getRegistrosConDatoTecnico()).append(" registro(s)")
              .append("<br>IMEI distintos: ").append(tecnica.getImeiDistintos())
              .append(" · IMSI distintos: ").append(tecnica.getImsiDistintos())
              .append(" · IP retenidas: ").append(tecnica.getIpRelevantes())
              .append("<br>Agrupamientos compartidos: ").append(tecnica.getAgrupamientosCompartidos())
              .append(" · Variaciones IMEI/IMSI: ").append(tecnica.getVariacionesEquipoSim());
        } else {
            sb.append("<br><br>No hay IMEI, IMSI o IP utilizables en el universo actual.");
        }
        sb.append("<br><br><b>Cómo interpretarla:</b> llamadas y SMS describen comunicaciones; GPRS describe actividad de datos y se mantiene separado para no tratarlo como una contraparte telefónica. IMEI, IMSI e IP son referencias técnicas y no atribuyen por sí solas identidad personal.");
        return sb.toString();
    }

    /**
     * Builds the overview for the stored result. Relational, spatial and synthesis lines are each
     * added only when that part of the result is present.
     */
    private String ayudaResumenActual() {
        if (ultimoResultadoUnificado == null || ultimoResultadoUnificado.getResumen() == null) {
            return "<b>Resumen</b><br><br>Todavía no hay un análisis vigente para explicar.<br><br>Vuelva a <b>PREPARACIÓN</b>, defina el universo y pulse <b>ANALIZAR</b>. Cuando termine, BELDELOR abrirá esta vista automáticamente.";
        }
        ResumenUniversoAnaliticoUnificado r = ultimoResultadoUnificado.getResumen();
        ResultadoRelacionalUnificado rel = ultimoResultadoUnificado.getRelacional();
        ResultadoEspacialMovilidadUnificado espacial = ultimoResultadoUnificado.getEspacialMovilidad();
        ResultadoSintesisAnaliticaUnificada sintesis = ultimoResultadoUnificado.getSintesis();
        StringBuilder sb = new StringBuilder(1200);
        sb.append("<b>¿QUÉ ESTÁ MOSTRANDO ESTE RESUMEN?</b><br><br>")
          .append("No es un segundo análisis: es la <b>vista general del mismo universo que acaba de calcularse</b>.<br><br>")
          .append("<b>Universo:</b> ").append(escaparHtml(ultimoUniversoDatos == null ? "No determinado" : ultimoUniversoDatos.getTextoVisible()))
          .append("<br><b>Registros analizados:</b> ").append(r.getRegistrosTotales())
          .append(" · GENERAL: ").append(r.getRegistrosLlamadasSmsGprs())
          .append(" · OTRAS FUENTES: ").append(r.getRegistrosOtrasFuentes())
          .append("<br><b>Período:</b> ").append(escaparHtml(construirPeriodoVisible(r)))
          .append("<br><b>Con fecha utilizable:</b> ").append(r.getConFecha())
          .append(" · <b>Con geografía utilizable:</b> ").append(r.getAptosAnalisisEspacial());
        if (rel != null) {
            sb.append("<br><b>Entidades observadas:</b> ").append(rel.getTotalEntidadesObservadas())
              .append(" · <b>Relaciones directas:</b> ").append(rel.getTotalRelacionesDirectas());
        }
        if (espacial != null) {
            // Same-cell and overlap coincidences are added into one figure; for example, 3
            // same-cell and 5 overlap coincidences are shown as 8.
            long coincidenciasEspaciales = espacial.getCoincidenciasMismaCeldaTotales() + espacial.getCoincidenciasSuperposicionTotales();
            sb.append("<br><b>Coincidencias espacio-temporales:</b> ").append(coincidenciasEspaciales)
              .append(" · <b>Viajes visibles:</b> ").append(espacial.getViajes().size());
        }
        if (sintesis != null) {
            sb.append("<br><b>Hallazgos:</b> ").append(sintesis.getTotalHallazgos())
              .append(" · <b>Hechos en cronología:</b> ").append(sintesis.getTotalCronologia());
        }
        sb.append("<br><br><b>¿CÓMO SE LEE?</b><br>")
          .append("• <b>RESUMEN</b>: visión general y gráficos principales.<br>")
          .append("• <b>COMUNICACIONES / TÉCNICA</b>: composición de llamadas, SMS y GPRS y disponibilidad técnica general.<br>")
          .append("• <b>IDENTIDADES TÉCNICAS</b>: hallazgos y RED específicos de IMEI, IMSI, MSISDN/abonado e IP.<br>")
          .append("• <b>RELACIONES</b>: directas, contactos comunes/exclusivos, nexos, matriz, agrupamientos y RED.<br>")
          .append("• <b>TIEMPO Y COINCIDENCIAS</b>: patrones horarios, línea de tiempo, relevos/sucesiones, alternancias y coincidencias.<br>")
          .append("• <b>ZONAS Y MOVILIDAD</b>: geografía, mapa de calor, transiciones, viajes y coincidencias de viajes.<br>")
          .append("• <b>PERFILES</b>: lectura individual/comparativa por entidad.<br>")
          .append("• <b>REPORTE</b>: hallazgos, cronología analítica y capturas documentales del mismo análisis.<br><br>")
          .append("Los gráficos interactivos permiten abrir la vista que los fundamenta sin recalcular el análisis. Use <b>EXPLICAR ESTA VISTA</b> en cualquier pestaña para conocer qué significa.");
        return sb.toString();
    }

    /**
     * Returns "" rather than null for a missing pane, a pane with no tabs, or no selection (index
     * -1), so callers can concatenate the result directly.
     */
    private String tituloSeleccionado(JTabbedPane tabs) {
        if (tabs == null || tabs.getTabCount() == 0 || tabs.getSelectedIndex() < 0) return "";
        return tabs.getTitleAt(tabs.getSelectedIndex());
    }

}
