package Controladores;

import Herramientas.GeneradorGraficosAnalisis;
import Herramientas.NormalizadorFechaHora;
import Modelo.Analisis.CapacidadAnaliticaUnificada;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ResultadoActividadTemporalUnificada;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCruceAbonadoFuente;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoNexoUnificado;
import Modelo.Analisis.ResultadoPatronCompuestoUnificado;
import Modelo.Analisis.ResultadoPatronesCompuestosUnificado;
import Modelo.Analisis.ResultadoRelacionalUnificado;
import Modelo.Analisis.ResultadoSintesisAnaliticaUnificada;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Modelo.Analisis.UniversoDatosAnalisis;
import java.time.LocalDateTime;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class ControladorAnalisis {
    private final JTabbedPane tabVistas;
    private final JButton btnGenerarPaquete;
    private final JLabel lblContexto;
    private final JLabel lblEstadoFiltros;
    private final JLabel lblResumen;
    private final JLabel lblTemporal;
    private boolean operacionEnCurso;

    /**
     * Refreshes every analysis view for a new result. If the result or its summary is null, only
     * the summary label changes, and the other labels keep whatever they showed before.
     */
    private void presentarResultadoUnificado(ResultadoAnalisisUnificado resultado,
                                            UniversoDatosAnalisis universo,
                                            ConfiguracionUniversoAnalitico configuracion) {
        // These two calls run before the null check, so the views are reset for the selected
        // universe even when no result could be built.
        restaurarSemanticaRelacionalUnificada();
        actualizarDisponibilidadVistas(universo);
        if (resultado == null || resultado.getResumen() == null) {
            // Clears the previous dashboard image so the error text is not shown next to a stale
            // chart.
            lblResumen.setIcon(null);
            lblResumen.setText("No se pudo construir el resultado del universo seleccionado.");
            return;
        }
        ResumenUniversoAnaliticoUnificado resumen = resultado.getResumen();
        lblResumen.setText("");
        lblResumen.setHorizontalAlignment(SwingConstants.CENTER);
        lblResumen.setVerticalAlignment(SwingConstants.TOP);
        lblResumen.setIcon(GeneradorGraficosAnalisis.generarResumenUnificado(resultado, universo,
                anchoGrafico(superficieResumen(), 1500), altoGrafico(superficieResumen(), 790)));
        lblResumen.setToolTipText("Dashboard del universo analizado. OTRAS FUENTES conserva su identidad propia y la ausencia de geografía no excluye un registro del análisis general.");

        // The temporal chart is drawn only when the ACTIVIDAD_TEMPORAL capability applies.
        // Otherwise the icon and tooltip are cleared so a chart from an earlier run does not stay
        // on screen.
        boolean temporalAplicable = resultado.getDisponibilidad().esAplicable(CapacidadAnaliticaUnificada.ACTIVIDAD_TEMPORAL);
        if (temporalAplicable) {
            lblTemporal.setText("");
            lblTemporal.setIcon(GeneradorGraficosAnalisis.generarTemporal(resultado.getTemporal(),
                    anchoGrafico(lblTemporal, 1500), altoGrafico(lblTemporal, 820)));
            lblTemporal.setToolTipText(construirHtmlTemporalUnificado(resultado));
        } else {
            lblTemporal.setIcon(null);
            lblTemporal.setText("No aplicable: la selección no contiene fecha/hora reconocible.");
            lblTemporal.setToolTipText(null);
        }

        // From here on, universo is dereferenced without a check, so it must be non-null whenever
        // a summary exists.
        String periodo = construirPeriodoVisible(resumen);
        lblContexto.setText("ANÁLISIS LISTO · " + universo.getTextoVisible()
                + " | " + resumen.getRegistrosTotales() + " registro(s) | ID " + resultado.getIdAnalisis()
                + " | " + periodo);

        // The count is 0 when there is no configuration. When all OTRAS FUENTES are included, it
        // comes from the ids found in the summary; otherwise it comes from the configured ids. A
        // count of 0 drops the " en N fuente(s)" clause. For example, including all sources with 3
        // ids in the summary gives " en 3 fuente(s). ".
        int fuentesSeleccionadas = configuracion == null ? 0 : configuracion.isIncluirTodasFuentesOtras()
                ? resumen.getIdsFuentesOtras().size() : configuracion.getIdsFuentesOtras().size();
        // Crosses are counted for every universe, but they are reported only when the universe is
        // AMBOS.
        int cruces = resultado.getCrucesAbonadoFuente().size();
        // Each section is appended only when its partial result is non-null. The closing sentence
        // is always present. The two historical spatial counts are added as numbers because both
        // come before any String operand: 4 and 3 print "7". The second pair needs its parentheses
        // because it follows a String, and without them it would print "43".
        lblEstadoFiltros.setText("Análisis actualizado: " + NormalizadorFechaHora.formatear(LocalDateTime.now())
                + ". " + resumen.getRegistrosOtrasFuentes() + " registro(s) provienen de OTRAS FUENTES"
                + (fuentesSeleccionadas > 0 ? " en " + fuentesSeleccionadas + " fuente(s). " : ". ")
                + (universo == UniversoDatosAnalisis.AMBOS
                ? cruces + " cruce(s) exacto(s) abonado/fuente por número. " : "")
                + (resultado.getRelacional() == null ? ""
                : resultado.getRelacional().getTotalEntidadesObservadas() + " entidad(es) observada(s) y "
                + resultado.getRelacional().getTotalRelacionesDirectas() + " relación(es) numérica(s). ")
                + (resultado.getActividadTemporalCruzada() == null ? ""
                : resultado.getActividadTemporalCruzada().getCoincidenciasTotales()
                + " coincidencia(s) temporal(es) entre contextos. ")
                + (resultado.getEspacialMovilidad() == null ? ""
                : resultado.getEspacialMovilidad().getCoincidenciasEspacialesHistoricasMismaCeldaTotales()
                + resultado.getEspacialMovilidad().getCoincidenciasEspacialesHistoricasSuperposicionTotales()
                + " coincidencia(s) espacial(es) histórica(s), "
                + (resultado.getEspacialMovilidad().getCoincidenciasMismaCeldaTotales()
                + resultado.getEspacialMovilidad().getCoincidenciasSuperposicionTotales())
                + " coincidencia(s) espacio-temporal(es), "
                + resultado.getEspacialMovilidad().getViajes().size() + " viaje(s) relevante(s) visible(s) y "
                + resultado.getEspacialMovilidad().getAlertasCompatibilidad()
                + " alerta(s) de compatibilidad espacio-temporal. ")
                + (resultado.getPatronesCompuestos() == null ? ""
                : resultado.getPatronesCompuestos().getParesConMovilidadCorrelacionada()
                + " par(es) con movilidad correlacionada, "
                + resultado.getPatronesCompuestos().getGruposDetectados() + " grupo(s) y "
                + resultado.getPatronesCompuestos().getHallazgosCompuestos() + " hallazgo(s) compuesto(s). ")
                + (resultado.getIdentidadTecnica() == null ? ""
                : resultado.getIdentidadTecnica().getAgrupamientosCompartidos()
                + " agrupamiento(s) por identidad técnica, "
                + resultado.getIdentidadTecnica().getVariacionesEquipoSim() + " variación(es) de IMEI/IMSI y "
                + resultado.getIdentidadTecnica().getValoresPresentesEnAmbosRepositorios()
                + " cruce(s) técnico(s) entre repositorios. ")
                + (resultado.getSintesis() == null ? ""
                : resultado.getSintesis().getTotalPerfiles() + " perfil(es) analítico(s), "
                + resultado.getSintesis().getTotalHallazgos() + " hallazgo(s) analítico(s) y "
                + resultado.getSintesis().getTotalCronologia() + " hecho(s) en cronología. ")
                + "Los registros sin información espacial permanecen incluidos.");

        // The tables and charts are loaded only after all labels are set. The tab switch at the
        // end happens once every view has been filled.
        cargarRelacionesUnificadas(resultado);
        cargarActividadTemporalUnificada(resultado);
        cargarTimelineCruzado(resultado);
        cargarEspacioMovilidadUnificado(resultado);
        // Runs right after the spatial and mobility load, and keeps that position in the sequence.
        actualizarViajesCoincidentesVisual();
        cargarPatronesCompuestosUnificados(resultado);
        cargarIdentidadTecnicaUnificada(resultado);
        cargarSintesisAnaliticaUnificada(resultado);
        actualizarGraficosContactosYGprs(resultado);
        actualizarGraficoComunicacionesTecnica(resultado);
        // The package button is enabled only when there is a reportable result and no operation is
        // in progress.
        btnGenerarPaquete.setEnabled(hayResultadoReportable() && !operacionEnCurso);
        btnGenerarPaquete.setToolTipText("Genera PDF + XLSX del análisis vigente con el universo, criterios, gráficos, referencias G:/O: y resultados efectivamente calculados.");
        // Column widths are adjusted after every table load above, so the sizing sees the new
        // rows.
        ajustarColumnasAnaliticas();
        seleccionarTabPorTitulo(tabVistas, "RESUMEN");
    }

    /**
     * Builds the HTML text of the universe summary. Unlike presentarResultadoUnificado, this
     * method dereferences resultado and its summary without a null check. Free text goes through
     * escaparHtml, and numbers are appended as they are.
     */
    private String construirHtmlResumenUnificado(ResultadoAnalisisUnificado resultado, UniversoDatosAnalisis universo) {
        ResumenUniversoAnaliticoUnificado r = resultado.getResumen();
        long conEspacio = r.getAptosAnalisisEspacial();
        long sinEspacio = r.getSinInformacionEspacial();
        // The 1024 is only an initial capacity; the builder grows as needed.
        StringBuilder html = new StringBuilder(1024);
        html.append("<html><div style='padding:16px'>")
                .append("<h2>RESUMEN DEL UNIVERSO ANALÍTICO</h2>")
                .append("<b>Universo:</b> ").append(escaparHtml(universo.getTextoVisible())).append("<br><br>")
                .append("<b>Registros totales:</b> ").append(r.getRegistrosTotales()).append("<br>")
                .append("&nbsp;&nbsp;LLAMADAS, SMS Y GPRS: ").append(r.getRegistrosLlamadasSmsGprs()).append("<br>")
                .append("&nbsp;&nbsp;OTRAS FUENTES: ").append(r.getRegistrosOtrasFuentes()).append("<br><br>")
                .append("<b>Clasificación:</b> Llamadas ").append(r.getLlamadas())
                .append(" · SMS ").append(r.getSms())
                .append(" · GPRS ").append(r.getGprs())
                .append(" · Otros ").append(r.getOtros()).append("<br><br>")
                .append("<b>Información temporal:</b> ").append(r.getConFecha())
                .append(" con fecha · ").append(r.getSinFecha()).append(" sin fecha<br>")
                .append("<b>Información espacial:</b> ").append(conEspacio)
                .append(" aptos para análisis espacial · ").append(sinEspacio)
                .append(" sin celda/coordenadas<br>")
                .append("<b>Con alguna referencia geográfica:</b> ").append(r.getConReferenciaGeografica()).append("<br>")
                .append("<b>Con identidad técnica:</b> ").append(resultado.getRegistrosConIdentidadTecnica()).append("<br><br>")
                .append("<b>Período:</b> ").append(escaparHtml(construirPeriodoVisible(r))).append("<br><br>");
        ResultadoRelacionalUnificado rel = resultado.getRelacional();
        if (rel != null) {
            html.append("<b>Entidades numéricas observadas:</b> ").append(rel.getTotalEntidadesObservadas()).append("<br>")
                    .append("<b>Relaciones directas observadas:</b> ").append(rel.getTotalRelacionesDirectas()).append("<br>")
                    .append("<b>Relaciones presentes en GENERAL y OTRAS FUENTES:</b> ").append(rel.getRelacionesPresentesEnAmbosUniversos()).append("<br>")
                    .append("<b>Entidades puente entre abonados seleccionados:</b> ").append(rel.getPuentesEntreAbonadosSeleccionados()).append("<br>");
            // At most 5 nexos are listed, and no "more" line follows. The truncation note below
            // depends on the result flag, not on this cap.
            int nexosMostrados = 0;
            for (ResultadoNexoUnificado nexo : rel.getNexos()) {
                if (nexosMostrados >= 5) break;
                html.append("&nbsp;&nbsp;• ")
                        .append(nexo.isPuenteEntreAbonadosSeleccionados() ? "PUENTE: " : "NEXO: ")
                        .append(escaparHtml(nexo.getEntidadVisible())).append(" — ")
                        .append(nexo.getConexionesDistintas()).append(" conexión(es) distintas")
                        .append(nexo.getAbonadosSeleccionadosConectados() > 0
                                ? ", " + nexo.getAbonadosSeleccionadosConectados() + " abonado(s) seleccionado(s) conectado(s)" : "")
                        .append(".<br>");
                nexosMostrados++;
            }
            // Warns that the visible lists may be bounded while the aggregate totals still cover
            // the whole processed universe.
            if (rel.isResultadosVisualesTruncados()) {
                html.append("<i>Las tablas muestran resultados priorizados. Los totales agregados de entidades y relaciones ")
                        .append("corresponden al universo procesado; los listados derivados de contactos/nexos pueden quedar acotados.</i><br>");
            }
            html.append("<br>");
        }
        ResultadoActividadTemporalUnificada actividadTemporal = resultado.getActividadTemporalCruzada();
        if (actividadTemporal != null) {
            html.append("<b>Observaciones temporales procesadas:</b> ")
                    .append(actividadTemporal.getObservacionesProcesadas()).append("<br>")
                    .append("<b>Coincidencias temporales de la misma identidad entre contextos:</b> ")
                    .append(actividadTemporal.getCoincidenciasTotales()).append("<br>")
                    .append("&nbsp;&nbsp;GENERAL ↔ OTRAS FUENTES: ")
                    .append(actividadTemporal.getCoincidenciasEntreUniversos()).append("<br>")
                    .append("&nbsp;&nbsp;Entre OTRAS FUENTES distintas: ")
                    .append(actividadTemporal.getCoincidenciasEntreFuentesExternas()).append("<br>")
                    .append("<b>Sucesiones recurrentes visibles:</b> ")
                    .append(actividadTemporal.getSucesiones().size()).append("<br>")
                    .append("<b>Alternancias recurrentes visibles:</b> ")
                    .append(actividadTemporal.getAlternancias().size()).append("<br>");
            if (actividadTemporal.isResultadosVisualesTruncados()) {
                html.append("<i>Las tablas temporales muestran los resultados de mayor recurrencia; ")
                        .append("los conteos globales corresponden al universo procesado.</i><br>");
            }
            html.append("<br>");
        }
        ResultadoEspacialMovilidadUnificado espacial = resultado.getEspacialMovilidad();
        // The spatial block is skipped when there are zero processed observations. In that case a
        // "No aplicable" line is written instead, so this section always produces text, unlike the
        // other optional sections.
        if (espacial != null && espacial.getObservacionesEspacialesProcesadas() > 0L) {
            html.append("<b>Observaciones espaciales procesadas:</b> ")
                    .append(espacial.getObservacionesEspacialesProcesadas()).append("<br>")
                    .append("<b>Coincidencias espaciales históricas por misma celda:</b> ")
                    .append(espacial.getCoincidenciasEspacialesHistoricasMismaCeldaTotales()).append("<br>")
                    .append("<b>Coincidencias espaciales históricas por coberturas superpuestas:</b> ")
                    .append(espacial.getCoincidenciasEspacialesHistoricasSuperposicionTotales()).append("<br>")
                    .append("<b>Coincidencias espacio-temporales por misma celda:</b> ")
                    .append(espacial.getCoincidenciasMismaCeldaTotales()).append("<br>")
                    .append("<b>Coincidencias espacio-temporales por coberturas superpuestas:</b> ")
                    .append(espacial.getCoincidenciasSuperposicionTotales()).append("<br>")
                    .append("<b>Transiciones de movilidad visibles:</b> ")
                    .append(espacial.getTransiciones().size()).append("<br>")
                    .append("<b>Viajes / recorridos relevantes visibles:</b> ")
                    .append(espacial.getViajes().size()).append("<br>")
                    .append("<b>Alertas de compatibilidad espacio-temporal:</b> ")
                    .append(espacial.getAlertasCompatibilidad()).append("<br>");
            // The memory-bound notice takes precedence: when it applies, the visual-truncation
            // notice is not added, so at most one of the two appears.
            if (espacial.isProcesamientoAcotadoPorMemoria()) {
                html.append("<i>LÍMITE DE DETALLE: la cantidad de resultados espaciales y de movilidad superó el límite seguro de memoria. ")
                        .append("Las observaciones y los conteos históricos por contexto se conservaron; ")
                        .append("algunos pares, transiciones o viajes de detalle pueden estar acotados.</i><br>");
            } else if (espacial.isResultadosVisualesTruncados()) {
                html.append("<i>Las tablas espaciales muestran los resultados principales; ")
                        .append("los conteos globales corresponden al universo procesado.</i><br>");
            }
            // States that a same-cell match is not counted again as an overlap. This note is
            // appended whenever the block is shown.
            html.append("<i>Misma celda tiene prioridad: una coincidencia en la misma celda no se duplica como superposición. ")
                    .append("Las rutas se infieren entre observaciones y no equivalen a GPS.</i><br><br>");
        } else {
            html.append("<b>Geografía, coincidencias espaciales y movilidad:</b> ")
                    .append("No aplicable / sin información geográfica suficiente.<br><br>");
        }
        ResultadoPatronesCompuestosUnificado patrones = resultado.getPatronesCompuestos();
        // The pattern section appears only when at least one of its three counts is positive.
        if (patrones != null && (patrones.getParesConMovilidadCorrelacionada() > 0L
                || patrones.getGruposDetectados() > 0L || patrones.getHallazgosCompuestos() > 0L)) {
            html.append("<b>Movilidad correlacionada entre identidades:</b> ")
                    .append(patrones.getParesConMovilidadCorrelacionada()).append(" par(es)<br>")
                    .append("<b>Grupos exploratorios de movilidad:</b> ")
                    .append(patrones.getGruposDetectados()).append("<br>")
                    .append("<b>Hallazgos compuestos:</b> ")
                    .append(patrones.getHallazgosCompuestos()).append("<br>");
            int mostradosPatrones = 0;
            // Lists at most 5 findings. Type, entities and criteria are all escaped because they
            // are free text.
            for (ResultadoPatronCompuestoUnificado hallazgo : patrones.getHallazgos()) {
                if (mostradosPatrones >= 5) break;
                html.append("&nbsp;&nbsp;• ").append(escaparHtml(hallazgo.getTipo().getTextoVisible())).append(": ")
                        .append(escaparHtml(hallazgo.getEntidades())).append(" — ")
                        .append(escaparHtml(hallazgo.getCriterios())).append(".<br>");
                mostradosPatrones++;
            }
            if (patrones.isResultadosVisualesTruncados()) {
                html.append("<i>Los patrones visibles priorizan los resultados de mayor recurrencia; ")
                        .append("no se materializa masivamente el universo en Swing.</i><br>");
            }
            html.append("<i>Movilidad correlacionada describe una secuencia compatible de observaciones; ")
                    .append("no acredita por sí sola viaje físico conjunto.</i><br><br>");
        }
        ResultadoIdentidadTecnicaUnificada identidadTecnica = resultado.getIdentidadTecnica();
        // The technical-identity section requires at least one record with technical data.
        if (identidadTecnica != null && identidadTecnica.getRegistrosConDatoTecnico() > 0L) {
            html.append("<b>Identidad técnica:</b> ")
                    .append(identidadTecnica.getRegistrosConDatoTecnico()).append(" registro(s) con IMEI/IMSI/IP<br>")
                    .append("&nbsp;&nbsp;IMEI distintos: ").append(identidadTecnica.getImeiDistintos()).append("<br>")
                    .append("&nbsp;&nbsp;IMSI distintos: ").append(identidadTecnica.getImsiDistintos()).append("<br>")
                    .append("&nbsp;&nbsp;IP retenidas para correlación: ").append(identidadTecnica.getIpRelevantes()).append("<br>")
                    .append("<b>Identidades técnicas presentes en ambos repositorios:</b> ")
                    .append(identidadTecnica.getValoresPresentesEnAmbosRepositorios()).append("<br>")
                    .append("<b>Agrupamientos por IMEI/IMSI/IP compartido:</b> ")
                    .append(identidadTecnica.getAgrupamientosCompartidos()).append("<br>")
                    .append("<b>Variaciones de IMEI/IMSI por entidad:</b> ")
                    .append(identidadTecnica.getVariacionesEquipoSim()).append("<br>");
            // The three limit notices are independent, so any combination of them can appear.
            if (identidadTecnica.isAnalisisTecnicoAcotadoPorMemoria()) {
                html.append("<i>SEGURIDAD DE MEMORIA: la cardinalidad técnica superó el detalle retenible. ")
                        .append("BELDELOR informa el recorte y no sustituye ni infiere valores ausentes.</i><br>");
            }
            if (identidadTecnica.isAnalisisIpTruncado()) {
                html.append("<i>La cardinalidad o conectividad de IP superó su límite específico de seguridad; ")
                        .append("la IP continúa tratándose como indicio técnico débil.</i><br>");
            }
            if (identidadTecnica.isVinculosVisualesTruncados()) {
                html.append("<i>Los vínculos técnicos visibles están limitados para no materializar masivamente el universo en Swing; ")
                        .append("los hallazgos y agrupamientos se calcularon sobre el acumulador completo disponible.</i><br>");
            }
            html.append("<i>Una IP compartida es un indicio técnico débil: puede ser dinámica, compartida o CGNAT. ")
                    .append("IMEI/IMSI tampoco atribuyen por sí solos identidad personal.</i><br><br>");
        }
        ResultadoSintesisAnaliticaUnificada sintesis = resultado.getSintesis();
        // The synthesis section depends on tieneResultados(), not on the individual totals.
        if (sintesis != null && sintesis.tieneResultados()) {
            html.append("<b>Perfiles analíticos:</b> ").append(sintesis.getTotalPerfiles()).append("<br>")
                    .append("<b>Hallazgos analíticos:</b> ").append(sintesis.getTotalHallazgos()).append("<br>")
                    .append("<b>Hechos en cronología analítica:</b> ").append(sintesis.getTotalCronologia()).append("<br>");
            if (sintesis.isPerfilesTruncados() || sintesis.isHallazgosTruncados() || sintesis.isCronologiaTruncada()) {
                html.append("<i>Las vistas de síntesis están paginadas/limitadas para Swing; ")
                        .append("los totales conservan el alcance analítico calculado.</i><br>");
            }
            html.append("<i>La cronología ordena hechos analíticos relevantes y mantiene trazabilidad; ")
                    .append("no replica masivamente cada fila del universo.</i><br><br>");
        }
        // Crosses between a subscriber and a source are listed only when the universe is AMBOS.
        if (universo == UniversoDatosAnalisis.AMBOS) {
            html.append("<b>Cruces exactos abonado ↔ OTRAS FUENTES por número:</b> ")
                    .append(resultado.getCrucesAbonadoFuente().size()).append("<br>");
            int mostrados = 0;
            // Lists the first 5 crosses in list order.
            for (ResultadoCruceAbonadoFuente cruce : resultado.getCrucesAbonadoFuente()) {
                if (mostrados >= 5) break;
                html.append("&nbsp;&nbsp;• ").append(escaparHtml(cruce.getAbonadoVisible())).append(" — ")
                        .append(escaparHtml(cruce.getNumeroObservado())).append(" — ")
                        .append(cruce.getRegistrosCoincidentes()).append(" registro(s) en ")
                        .append(escaparHtml(cruce.getFuenteVisible())).append("<br>");
                mostrados++;
            }
            // Reports how many crosses were not listed. For example, 8 crosses give 5 lines
            // followed by "… y 3 cruce(s) adicional(es).".
            if (resultado.getCrucesAbonadoFuente().size() > mostrados) {
                html.append("&nbsp;&nbsp;… y ").append(resultado.getCrucesAbonadoFuente().size() - mostrados)
                        .append(" cruce(s) adicional(es).<br>");
            }
            html.append("<br>");
        }
        // The closing note is always appended and closes the div and html tags. Anything added
        // after this point would fall outside the document.
        html.append("<i>La falta de antena, celda o coordenadas no invalida un registro. ")
                .append("Sólo limita los resultados que requieren geografía.</i>")
                .append("</div></html>");
        return html.toString();
    }
}
