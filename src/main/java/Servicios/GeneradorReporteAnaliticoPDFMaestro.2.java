package Servicios;
import Modelo.Analisis.DocumentoFundamentoRedRelacional;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.MetricaMatrizRelacional;
import Modelo.Analisis.ResultadoActividadCruzada;
import Modelo.Analisis.ResultadoAlternanciaAnalitica;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoClusterAnalitico;
import Modelo.Analisis.ResultadoContactoEntidadAnalitica;
import Modelo.Analisis.ResultadoMatrizRelacional;
import Modelo.Analisis.ResultadoNexoAnalitico;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.ResultadoSucesionAnalitica;
import Modelo.Analisis.ResumenEntidadAnalitica;
import Modelo.Analisis.SnapshotRedRelacionalReporte;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneradorReporteAnaliticoPDFMaestro {

    /**
     * Writes one profile per entity summary, in the order the summaries are listed, each followed
     * by its pairwise linkage indicators.
     */
    private void seccion08Perfiles(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("8. Perfil individual por abonado");
        Map<Long, EntidadAnalitica> entidades = entidadesPorId(r);
        // A page break goes before every profile except the first, so the section heading shares a
        // page with the first profile.
        boolean primero = true;
        for (ResumenEntidadAnalitica p : r.getResumenesEntidades()) {
            if (!primero) w.saltoPagina();
            primero = false;
            EntidadAnalitica e = entidades.get(p.getIdAbonado());
            w.subseccion("Perfil analítico - " + p.getEtiqueta());
            w.kpis("Eventos", String.valueOf(p.getEventos()),
                    "Contactos", String.valueOf(contarContactosEntidad(r, p.getIdAbonado())),
                    "Celdas", String.valueOf(p.getCeldas()),
                    "Localidades", String.valueOf(p.getLocalidades()));
            // When the summary's subscriber has no matching entity, the number, alias and variant
            // fields are left out and the remaining fields are still printed.
            if (e != null) {
                w.campo("Número principal", e.getNumeroPrincipal());
                w.campo("Alias descriptivo", vacio(e.getAliasDescriptivo(), "No consignado"));
                w.campo("Variantes", variantes(e));
            }
            w.campo("Primera actividad", fecha(p.getPrimera()));
            w.campo("Última actividad", fecha(p.getUltima()));
            w.campo("Días activos", String.valueOf(p.getDiasActivos()));
            w.campo("Llamadas / SMS / GPRS", p.getLlamadas() + " / " + p.getSms() + " / " + p.getGprs());

            List<List<String>> relaciones = new ArrayList<List<String>>();
            for (ResultadoNexoAnalitico n : r.getRelacional().getNexos()) {
                if (n.getIdEntidadA() != p.getIdAbonado() && n.getIdEntidadB() != p.getIdAbonado()) continue;
                // The counterpart is side B when this subscriber is side A, and side A otherwise,
                // so each row names the other entity whichever position this subscriber holds in
                // the pair.
                String otro = n.getIdEntidadA() == p.getIdAbonado() ? n.getEntidadB() : n.getEntidadA();
                relaciones.add(Arrays.asList(otro,
                        String.valueOf(n.getComunicacionesDirectas()),
                        String.valueOf(n.getContactosComunes()),
                        String.valueOf(n.getCeldasComunes()),
                        nullable(n.getCoincidenciasTemporales()),
                        nullable(n.getCoincidenciasEspacioTemporales()),
                        nullable(n.getSucesiones())));
            }
            // The linkage subsection and its heading appear only when at least one pair involves
            // this subscriber.
            if (!relaciones.isEmpty()) {
                w.subseccion("Indicadores de vinculación con otras entidades");
                // Each width array has one fraction per header and the fractions add up to 1.0;
                // adding or removing a column means changing both lists.
                w.tabla(Arrays.asList("Otra entidad", "Directas", "Contactos", "Celdas",
                                "Coinc. temporal", "Coinc. E-T", "Relevos"),
                        relaciones, new float[]{0.22f,0.10f,0.12f,0.10f,0.15f,0.14f,0.17f}, 6.8f);
            }
        }
    }

    /**
     * Counts distinct displayed numbers across both the common and the exclusive contact lists
     * that include this subscriber; a number present in both lists counts once because the set
     * drops the duplicate.
     */
    private int contarContactosEntidad(ResultadoAnalisisBase r, long idAbonado) {
        Set<String> numeros = new LinkedHashSet<String>();
        for (ResultadoContactoEntidadAnalitica c : r.getRelacional().getContactosComunes())
            if (c.getIdsEntidades().contains(idAbonado)) numeros.add(c.getNumeroMostrado());
        for (ResultadoContactoEntidadAnalitica c : r.getRelacional().getContactosExclusivos())
            if (c.getIdsEntidades().contains(idAbonado)) numeros.add(c.getNumeroMostrado());
        return numeros.size();
    }

    private void seccion09Comparativo(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("9. Análisis comparativo");
        // Fewer than two summaries, including none, produce this paragraph instead of a table.
        if (r.getResumenesEntidades().size() < 2) {
            w.parrafo("No aplicable. El análisis actual contiene una sola entidad."); return;
        }
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResumenEntidadAnalitica e : r.getResumenesEntidades())
            filas.add(Arrays.asList(e.getEtiqueta(), String.valueOf(e.getEventos()),
                    String.valueOf(e.getLlamadas()), String.valueOf(e.getSms()),
                    String.valueOf(e.getGprs()), String.valueOf(e.getDiasActivos()),
                    String.valueOf(e.getCeldas()), String.valueOf(e.getLocalidades())));
        w.tabla(Arrays.asList("Entidad", "Eventos", "Llamadas", "SMS", "GPRS", "Días", "Celdas", "Localidades"),
                filas, new float[]{0.22f,0.11f,0.11f,0.09f,0.09f,0.10f,0.10f,0.18f}, 7.1f);
    }

    private void seccion10ContactosRelaciones(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("10. Contactos y relaciones");
        // Arguments alternate label and value, four pairs per row of indicators.
        w.kpis("Relaciones directas", String.valueOf(r.getRelacional().getRelacionesDirectas().size()),
                "Contactos externos", String.valueOf(r.getResumen().getContactosExternos()),
                "Contactos comunes", String.valueOf(r.getRelacional().getContactosComunes().size()),
                "Contactos exclusivos", String.valueOf(r.getRelacional().getContactosExclusivos().size()));
        w.subseccion("Relaciones directas entre entidades analizadas");
        if (r.getRelacional().getRelacionesDirectas().isEmpty()) {
            w.cajaNota("No se registraron comunicaciones directas entre las entidades seleccionadas.");
        } else {
            List<List<String>> filas = new ArrayList<List<String>>();
            for (ResultadoRelacionDirectaAnalitica x : r.getRelacional().getRelacionesDirectas())
                filas.add(Arrays.asList(x.getEntidadA(), x.getEntidadB(), String.valueOf(x.getEventos()),
                        String.valueOf(x.getLlamadas()), String.valueOf(x.getSms()),
                        fecha(x.getPrimera()), fecha(x.getUltima())));
            w.tabla(Arrays.asList("Entidad A", "Entidad B", "Eventos", "Llamadas", "SMS", "Primera", "Última"),
                    filas, new float[]{0.19f,0.19f,0.09f,0.09f,0.08f,0.18f,0.18f}, 7.0f);
        }
        w.subseccion("Ranking de contactos externos");
        // The 12 passed here must stay equal to the threshold checked below, or the overflow note
        // will disagree with the rows actually shown.
        w.tabla(Arrays.asList("Contacto", "Tipo", "Eventos", "Llamadas", "SMS", "Primera", "Última", "Días"),
                filasContactosDetalladas(r.getContactos(), 12),
                new float[]{0.19f,0.14f,0.09f,0.09f,0.08f,0.16f,0.16f,0.09f}, 6.8f);
        if (r.getContactos().size() > 12)
            w.nota("El cuerpo principal muestra los 12 contactos de mayor actividad; el ranking ampliado queda en anexos.");
    }

    private void seccion11ContactosComunes(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("11. Contactos comunes");
        if (r.getRelacional().getContactosComunes().isEmpty()) {
            w.cajaNota("No se detectaron contactos externos comunes entre dos o más entidades analizadas.");
        } else {
            w.tabla(Arrays.asList("Contacto", "Entidades", "Eventos", "Llamadas", "SMS", "Primera", "Última"),
                    filasContactosEntidad(limitar(r.getRelacional().getContactosComunes(), 12)),
                    new float[]{0.17f,0.25f,0.09f,0.09f,0.08f,0.16f,0.16f}, 6.9f);
            // This threshold matches the limit applied to the table above.
            if (r.getRelacional().getContactosComunes().size() > 12)
                w.nota("Se muestran los 12 contactos comunes de mayor prioridad visual.");
        }
        w.subseccion("Contactos exclusivos");
        if (r.getRelacional().getContactosExclusivos().isEmpty()) {
            w.parrafo("No se registraron contactos externos exclusivos bajo el universo actual.");
        } else {
            List<List<String>> filas = new ArrayList<List<String>>();
            for (ResultadoContactoEntidadAnalitica c : limitar(r.getRelacional().getContactosExclusivos(), 12))
                filas.add(Arrays.asList(c.getNumeroMostrado(), c.getEntidadExclusivaVisible(),
                        String.valueOf(c.getEventos()), String.valueOf(c.getLlamadas()),
                        String.valueOf(c.getSms()), fecha(c.getPrimera()), fecha(c.getUltima())));
            w.tabla(Arrays.asList("Contacto", "Entidad", "Eventos", "Llamadas", "SMS", "Primera", "Última"),
                    filas, new float[]{0.18f,0.24f,0.09f,0.09f,0.08f,0.16f,0.16f}, 6.8f);
            // This threshold matches the limit applied to the exclusive contacts table above.
            if (r.getRelacional().getContactosExclusivos().size() > 12)
                w.nota("Los contactos exclusivos restantes se conservan en los rankings y datos de respaldo.");
        }
        // This box is printed in every case, whether or not either list has rows.
        w.cajaNota("Control de alias: una variante perteneciente a un abonado no se presenta como "
                + "contacto externo de ese mismo abonado ni puede crear artificialmente un contacto común.");
    }

    private void seccion12Nexos(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("12. Nexos entre abonados");
        // An empty list of pairs ends the section before the table and the note.
        if (r.getRelacional().getNexos().isEmpty()) {
            w.parrafo("No aplicable o sin pares de entidades disponibles para comparación."); return;
        }
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoNexoAnalitico n : r.getRelacional().getNexos())
            filas.add(Arrays.asList(n.getEntidadA(), n.getEntidadB(),
                    String.valueOf(n.getComunicacionesDirectas()),
                    String.valueOf(n.getContactosComunes()),
                    String.valueOf(n.getCeldasComunes()),
                    nullable(n.getCoincidenciasTemporales()),
                    nullable(n.getCoincidenciasEspacioTemporales()),
                    nullable(n.getSucesiones())));
        w.tabla(Arrays.asList("A", "B", "Directas", "Contactos", "Celdas", "Coinc. temp.", "Coinc. E-T", "Sucesiones"),
                filas, new float[]{0.16f,0.16f,0.09f,0.10f,0.09f,0.13f,0.13f,0.14f}, 6.8f);
        w.nota("Los indicadores se presentan separados. BELDELOR no calcula un puntaje general de sospecha o vinculación.");
    }

    private void seccion13Red(EscritorPDF w, ResultadoAnalisisBase r, SnapshotRedRelacionalReporte redActual) throws IOException {
        w.seccion("13. Red de relaciones");
        // The operator's current network raster takes precedence; the return below keeps the
        // generated fallback figure from being drawn after it.
        if (redActual != null && redActual.tieneRaster()) {
            w.kpis("NODOS VISIBLES", String.valueOf(redActual.getNodosVisibles()),
                    "RELACIONES", String.valueOf(redActual.getRelacionesVisibles()),
                    "VISTA", redActual.getVista(),
                    "BASES", redActual.tieneFundamento() ? "Documentadas" : "No disponibles");
            w.imagen(redActual.getRasterPng(), 455f, 335f,
                    "Figura 13.1 - RED actual conservando la disposición visible del operador.");
            w.nota("La posición visual de los nodos puede haber sido ajustada manualmente por el operador. "
                    + "No representa distancia geográfica ni intensidad, salvo que una métrica o leyenda lo indique expresamente. "
                    + "Filtros visuales: " + redActual.getFiltros());
            escribirFundamentoRedActual(w, redActual.getFundamento());
            return;
        }
        // The fallback figure is skipped only when there are fewer than two entities and also no
        // common contacts, so a single entity with common contacts still gets a drawn network.
        if (r.getEntidades().size() < 2 && r.getRelacional().getContactosComunes().isEmpty()) {
            w.parrafo("No se dispone de una red relacional suficiente para representar."); return;
        }
        w.imagen(graficoRed(r), 455f, 335f,
                "Figura 13.1 - Red descriptiva de entidades y principales contactos comunes.");
        w.nota("No se encontraba disponible un raster vigente de la RED actual al emitir el paquete; "
                + "se utiliza la representación documental compatible del resultado analítico. El tamaño y disposición "
                + "de los nodos se utilizan únicamente para mejorar la legibilidad.");
    }

    static void escribirFundamentoRedActual(EscritorPDF w, DocumentoFundamentoRedRelacional doc)
            throws IOException {
        // With no document or an empty list, nothing is written, not even the subsection heading.
        if (doc == null || doc.getFundamentos().isEmpty()) return;
        w.subseccion("Fundamento de las relaciones representadas");
        w.parrafo("Una relación indirecta no equivale a una comunicación directa. Puede derivar, según el resultado "
                + "calculado, de contactos comunes, coincidencias de espacio, coincidencias de tiempo, coincidencias espacio-tiempo y/o sucesiones. "
                + "Una sucesión indica que la actividad de una entidad fue seguida por actividad de otra dentro de la ventana temporal configurada; "
                + "por sí sola no demuestra transferencia de equipos, identidad común ni causalidad.");
        List<List<String>> filas = new ArrayList<List<String>>();
        // At most 16 grounding rows go into the PDF; with 20 entries, 16 are shown and the summary
        // note below is added.
        int limite = Math.min(16, doc.getFundamentos().size());
        for (int i = 0; i < limite; i++) {
            DocumentoFundamentoRedRelacional.FilaFundamento f = doc.getFundamentos().get(i);
            filas.add(Arrays.asList(String.valueOf(f.getNumeroRelacion()), vacioEstatico(f.getEntidadA()),
                    vacioEstatico(f.getEntidadB()), vacioEstatico(f.getClaseRelacion()),
                    vacioEstatico(f.getFundamento()), String.valueOf(f.getCantidad())));
        }
        w.tabla(Arrays.asList("Rel.", "Entidad A", "Entidad B", "Clase", "Fundamento", "Cant."),
                filas, new float[]{0.07f,0.19f,0.19f,0.15f,0.29f,0.11f}, 6.8f);
        if (doc.getFundamentos().size() > limite)
            w.nota("Se muestra un resumen. El detalle completo se conserva en las hojas RED - RELACIONES y RED - REFERENCIAS del XLSX del paquete.");
        // Three outcomes: complete references with an exhaustive plan get the confirming note,
        // incomplete references get the warning, and complete references without an exhaustive
        // plan get no note at all.
        if (doc.isReferenciasCompletas() && doc.tienePlanReferenciasExhaustivas())
            w.nota("Las referencias probatorias de la RED se resuelven mediante los criterios exactos de cada fundamento "
                    + "contra las fuentes de verdad y se documentan en la hoja RED - REFERENCIAS del XLSX del paquete.");
        else if (!doc.isReferenciasCompletas())
            w.nota("Al menos un criterio de la RED no dispone de resolución exhaustiva verificable. "
                    + "El paquete no presenta evidencias de muestra como si fueran el universo probatorio completo.");
    }

    /**
     * Null or blank values become "-"; any other value is trimmed of surrounding spaces.
     */
    private static String vacioEstatico(String valor) {
        return valor == null || valor.trim().isEmpty() ? "-" : valor.trim();
    }

    private void seccion14Matrices(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("14. Matrices de coincidencia");
        ResultadoMatrizRelacional m = r.getRelacional().getMatriz();
        // A missing matrix and a matrix with fewer than two entities are treated alike.
        if (m == null || m.getCantidadEntidades() < 2) {
            w.parrafo("No aplicable. Se requieren al menos dos entidades."); return;
        }
        // Every metric gets a heading in enum declaration order, even when unavailable, so the set
        // of subsections is the same on every run.
        for (MetricaMatrizRelacional metrica : MetricaMatrizRelacional.values()) {
            w.subseccion(metrica.getTextoVisible());
            if (!m.isMetricaDisponible(metrica)) {
                w.parrafo("Métrica no disponible en la ejecución actual.");
                continue;
            }
            w.tablaMatriz(m, metrica);
            // Only directional metrics carry the row/column note, because the other matrices are
            // read without an order between the two entities.
            if (metrica.isDireccional())
                w.nota("En esta matriz la fila representa la entidad precedente y la columna la entidad siguiente.");
        }
    }

    private void seccion15ActividadCruzada(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("15. Actividad temporal cruzada");
        ResultadoActividadCruzada a = r.getActividadCruzada();
        // The check is on the entity list, not on the summaries used in sections 8 and 9.
        if (r.getEntidades().size() < 2) {
            w.cajaNota("No aplicable. Se requieren al menos dos entidades."); return;
        }
        int temporales = 0;
        // Null per-pair counts add zero, and the figure is a sum over pairs, while the other three
        // indicators are list sizes; for example pair counts 3, null and 2 give 5.
        for (Integer v : a.getCoincidenciasTemporalesPorPar().values())
            temporales += v == null ? 0 : v.intValue();
        w.kpis("Coincidencias temporales", String.valueOf(temporales),
                "Coincidencias E-T", String.valueOf(a.getCoincidenciasEspacioTemporales().size()),
                "Relevos de actividad", String.valueOf(a.getSucesiones().size()),
                "Actividad alternada", String.valueOf(a.getAlternancias().size()));
        // The timeline figure is drawn whenever there are at least two entities; only the relay
        // table below depends on relays being present.
        w.imagen(graficoTimeline(r), 455f, 250f,
                "Figura 15.1 - Línea de tiempo comparada de actividad observada por entidad.");
        if (!a.getSucesiones().isEmpty()) {
            List<List<String>> filas = new ArrayList<List<String>>();
            // The 14 here must match the threshold of the note at the end of this block.
            for (ResultadoSucesionAnalitica s : limitar(a.getSucesiones(), 14))
                filas.add(Arrays.asList(s.getPrecedente(), s.getSiguiente(),
                        intervalo(s.getIntervaloSegundos()),
                        vacio(s.getRelacionEspacial(), "-"), s.getOcurrenciaVisible()));
            w.subseccion("Relevos de actividad destacados");
            w.parrafo("Un relevo describe que el último evento observado de una entidad es seguido por "
                    + "actividad observada de otra dentro del intervalo temporal configurado. No implica por sí mismo apagado o encendido real de dispositivos.");
            w.tabla(Arrays.asList("Actividad precedente", "Actividad siguiente", "Diferencia",
                    "Relación espacial", "Ocurrencia"), filas,
                    new float[]{0.21f,0.21f,0.13f,0.30f,0.15f}, 7.0f);
            if (a.getSucesiones().size() > 14)
                w.nota("Se muestran 14 relevos representativos. El detalle completo permanece trazado en hallazgos y eventos relacionados.");
        }
    }

    private void seccion16Alternancias(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("16. Actividad alternada");
        w.parrafo("Esta sección identifica patrones recurrentes A→B→A en los que la actividad "
                + "observada de una entidad es seguida por actividad de otra y posteriormente vuelve a "
                + "registrarse actividad de la primera. Cada transición consecutiva debe producirse "
                + "dentro de la ventana temporal configurada para el análisis.");
        // The explanatory paragraph above and the closing note below are printed whether or not
        // any pattern was found.
        if (r.getActividadCruzada().getAlternancias().isEmpty()) {
            w.parrafo("No se detectaron patrones recurrentes de actividad alternada bajo la configuración actual.");
        } else {
            List<List<String>> filas = new ArrayList<List<String>>();
            for (ResultadoAlternanciaAnalitica a : r.getActividadCruzada().getAlternancias())
                filas.add(Arrays.asList(a.getEntidadesVisible(), a.getPatronVisible(),
                        String.valueOf(a.getOcurrencias()),
                        intervalo(Math.round(a.getVentanaMediaSegundos())),
                        a.getAmbitoEspacialVisible()));
            w.tabla(Arrays.asList("Entidades", "Patrón observado", "Repeticiones",
                            "Duración media A→B→A", "Coincidencia espacial"),
                    filas, new float[]{0.20f,0.20f,0.12f,0.18f,0.30f}, 7.0f);
        }
        w.nota("La duración media A→B→A corresponde al tiempo transcurrido entre el primer evento "
                + "de A y el siguiente evento de A que completa el patrón. La detección describe una "
                + "secuencia de actividad observada y no permite afirmar por sí sola apagado, encendido, uso alternativo ni identidad de dispositivos o personas.");
    }

    private void seccion17Clusters(EscritorPDF w, ResultadoAnalisisBase r,
                                   List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("17. Clústeres detectados");
        // The early return also leaves out the map captures and the warning box below.
        if (r.getClusters().getClusters().isEmpty()) {
            w.cajaNota("No se detectaron agrupamientos que alcanzaran los umbrales configurados."); return;
        }
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoClusterAnalitico c : r.getClusters().getClusters())
            filas.add(Arrays.asList(c.getIdCluster(), c.getTipo().getTextoVisible(),
                    c.getMiembrosVisible(), c.getCriterios().replace("?2", ">=2"),
                    String.valueOf(c.getEventosRelacionados())));
        w.tabla(Arrays.asList("ID", "Tipo", "Miembros", "Criterios", "Eventos"), filas,
                new float[]{0.12f,0.15f,0.26f,0.37f,0.10f}, 6.8f);
        insertarEvidenciasContextuales(w, evidencias, "Captura cartográfica de clúster",
                1, TipoEvidenciaCartograficaAnalitica.CLUSTER_GEOGRAFICO,
                TipoEvidenciaCartograficaAnalitica.CLUSTER_MIXTO);
        w.cajaAdvertencia("Los clústeres son agrupamientos analíticos construidos con criterios "
                + "explícitos. No constituyen categorizaciones personales, organizacionales ni criminales.");
    }

}
