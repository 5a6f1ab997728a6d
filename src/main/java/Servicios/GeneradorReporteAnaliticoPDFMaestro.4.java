package Servicios;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.EvidenciaCartograficaAnalitica;
import Modelo.Analisis.NivelRepresentacionAnalisis;
import Modelo.Analisis.RegistroCronologiaAnalitica;
import Modelo.Analisis.RegistroReporteAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoContactoAnalitico;
import Modelo.Analisis.ResultadoContactoEntidadAnalitica;
import Modelo.Analisis.ResultadoHallazgoAnalitico;
import Modelo.Analisis.ResultadoTransicionMovilidadAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import Modelo.EventoCelda;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneradorReporteAnaliticoPDFMaestro {

    /**
     * Holds the integrity status text of a cartographic figure together with its image bytes. A
     * null byte array is stored as an empty one, so section 28 can test the length without
     * checking for null.
     */
    private static final class IntegridadFigura {
        final String estado;
        final byte[] bytes;
        IntegridadFigura(String estado, byte[] bytes) { this.estado = estado; this.bytes = bytes == null ? new byte[0] : bytes; }
    }

    /**
     * Maps an evidence type to the report section that discusses it. A null type, or any type not
     * listed, falls back to the cartographic annex label. Both cluster types share the Sec. 17
     * label.
     */
    private String ubicacionTematica(TipoEvidenciaCartograficaAnalitica tipo) {
        if (tipo == null) return "Anexo cartogr\u00e1fico";
        switch (tipo) {
            case CELDA_PREDOMINANTE: return "Sec. 18 \u00b7 Celda predominante";
            case TRANSICION_MOVILIDAD: return "Sec. 19 \u00b7 Transiciones";
            case RECORRIDO_VIAJE: return "Sec. 19 \u00b7 Viajes";
            case COINCIDENCIA_ESPACIO_TEMPORAL: return "Sec. 20 \u00b7 Coincidencias";
            case CLUSTER_GEOGRAFICO:
            case CLUSTER_MIXTO: return "Sec. 17 \u00b7 Cl\u00fasteres";
            default: return "Anexo cartogr\u00e1fico";
        }
    }

    /**
     * Builds the findings table and links each finding to the figure generated from it. An empty
     * findings list prints a note and returns before the figure map is built.
     */
    private void seccion22Hallazgos(EscritorPDF w, ResultadoAnalisisBase r, List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("22. Hallazgos anal\u00edticos");
        if (r.getHallazgos().getHallazgos().isEmpty()) { w.cajaNota("No se generaron hallazgos anal\u00edticos bajo los criterios configurados."); return; }
        // Keyed by origin reference. Evidence with an empty reference is skipped so it cannot
        // match anything. When two evidences share a reference, the later one overwrites the
        // earlier, so the last code in list order is shown.
        Map<String, String> figuraPorOrigen = new HashMap<>();
        for (EvidenciaCartograficaAnalitica e : evidencias) {
            if (!e.getReferenciaOrigen().isEmpty()) figuraPorOrigen.put(e.getReferenciaOrigen(), e.getCodigo());
        }
        List<List<String>> filas = new ArrayList<>();
        // The 18 here must match the threshold of the truncation note below. Otherwise the note
        // would appear or be missing at the wrong count.
        for (ResultadoHallazgoAnalitico h : limitar(r.getHallazgos().getHallazgos(), 18)) {
            filas.add(Arrays.asList(h.getIdHallazgo(), h.getTipo().getTextoVisible(), h.getEntidades(), h.getDescripcion(), h.getCriterio(), String.valueOf(h.getEventosRelacionados()), vacio(figuraPorOrigen.get(h.getIdHallazgo()), "-")));
        }
        // The relative column widths add up to 1.00. Adjust them together when adding or removing
        // a column.
        w.tabla(Arrays.asList("OBS", "Tipo", "Entidades", "Descripci\u00f3n", "Criterio", "Eventos", "Figura"), filas, new float[]{0.09f, 0.15f, 0.14f, 0.27f, 0.20f, 0.07f, 0.08f}, 6.35f);
        if (r.getHallazgos().getHallazgos().size() > 18) w.nota("Se muestran los 18 hallazgos principales. La trazabilidad completa permanece en el an\u00e1lisis y los eventos relacionados.");
    }

    private void seccion23Cronologia(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("23. Cronolog\u00eda anal\u00edtica relevante");
        w.parrafo("La cronolog\u00eda re\u00fane hechos anal\u00edticos destacados y no una repetici\u00f3n de la matriz general ordenada por fecha. Cada fila representa un hallazgo o patr\u00f3n y conserva la referencia a los eventos base que lo originan.");
        if (r.getCronologia().getRegistros().isEmpty()) { w.cajaNota("No existen hallazgos con eventos base suficientes para construir una cronolog\u00eda anal\u00edtica relevante."); return; }
        List<List<String>> filas = new ArrayList<>();
        // The limit of 10 rows must stay in step with the size check and the wording of the note
        // below.
        for (RegistroCronologiaAnalitica c : limitar(r.getCronologia().getRegistros(), 10)) filas.add(Arrays.asList(fecha(c.getMomento()), c.getReferenciasVisible(), c.getTipoEvento(), c.getEntidades(), c.getCeldaLocalidad(), c.getEventosVisible(), c.getObservacion()));
        w.tabla(Arrays.asList("Fecha/Hora", "Hallazgo", "Tipo de hecho", "Entidades", "Zona/Celdas", "Eventos base", "Descripci\u00f3n"), filas, new float[]{0.14f, 0.10f, 0.13f, 0.16f, 0.16f, 0.12f, 0.19f}, 6.35f);
        if (r.getCronologia().getRegistros().size() > 10) w.nota("Se muestran como m\u00e1ximo 10 hechos de la cronolog\u00eda anal\u00edtica relevante. El detalle completo permanece disponible en el M\u00f3dulo Anal\u00edtico y puede consultarse all\u00ed cuando sea necesario.");
    }

    private void seccion24Rankings(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("24. Rankings extendidos");
        w.subseccion("Contactos");
        // Contacts and cells are not re-sorted here. The first 25 are taken in the order the
        // result already provides.
        w.tabla(Arrays.asList("Contacto", "Tipo", "Eventos", "Llamadas", "SMS", "D\u00edas activos"), filasContactos(r.getContactos(), 25), new float[]{0.24f, 0.18f, 0.13f, 0.13f, 0.12f, 0.20f}, 7.4f);
        w.subseccion("Celdas");
        w.tabla(Arrays.asList("Celda", "Localidad", "Provincia", "Eventos", "%"), filasCeldasBreves(r.getCeldas(), 25), new float[]{0.22f, 0.24f, 0.20f, 0.18f, 0.16f}, 7.3f);
        if (!r.getMovilidad().getTransiciones().isEmpty()) {
            w.subseccion("Transiciones");
            // Sorts a copy, so the transition list held by the result keeps its original order for
            // other sections. Sorting is descending by occurrences. The list sort is stable, so
            // ties keep their incoming order.
            List<ResultadoTransicionMovilidadAnalitica> trans = new ArrayList<>(r.getMovilidad().getTransiciones());
            trans.sort(Comparator.comparingInt(ResultadoTransicionMovilidadAnalitica::getOcurrencias).reversed());
            List<List<String>> filas = new ArrayList<>();
            for (ResultadoTransicionMovilidadAnalitica t : limitar(trans, 25)) filas.add(Arrays.asList(t.getEntidad(), t.getDesdeVisible(), t.getHaciaVisible(), String.valueOf(t.getOcurrencias())));
            w.tabla(Arrays.asList("Entidad", "Desde", "Hacia", "Ocurrencias"), filas, new float[]{0.22f, 0.29f, 0.29f, 0.20f}, 7.4f);
        }
    }

    private void seccion25Metodologia(EscritorPDF w, ResultadoAnalisisBase r) throws IOException {
        w.seccion("25. Metodolog\u00eda anal\u00edtica");
        w.subseccion("Entidad y nivel de representaci\u00f3n");
        // Only POR_NUMERO selects the per-number text. Any other level, including a null value,
        // gets the per-subscriber text.
        if (r.getConfiguracion().getNivelRepresentacion() == NivelRepresentacionAnalisis.POR_NUMERO) {
            w.parrafo("La ejecuci\u00f3n utiliz\u00f3 representaci\u00f3n por n\u00famero. Cada n\u00famero principal o variante num\u00e9rica conocida de los abonados seleccionados se trat\u00f3 como identidad anal\u00edtica diferenciada, manteniendo la referencia al abonado real de origen. Si una asociaci\u00f3n no permite determinar qu\u00e9 variante intervino, el evento se conserva bajo el n\u00famero principal para no eliminarlo del universo analizado.");
        } else {
            w.parrafo("La ejecuci\u00f3n utiliz\u00f3 representaci\u00f3n por abonado. El n\u00famero principal y todas las variantes num\u00e9ricas registradas para un mismo abonado se consolidaron como una \u00fanica entidad anal\u00edtica.");
        }
        w.subseccion("Contacto externo"); w.parrafo("Se considera contacto externo a una contraparte que no coincide con el n\u00famero principal ni con ninguna variante num\u00e9rica de un abonado conocido por BELDELOR.");
        w.subseccion("Contacto com\u00fan"); w.parrafo("Es un contacto externo relacionado con dos o m\u00e1s entidades analizadas. Una variante num\u00e9rica perteneciente a un abonado no puede convertirse en contacto com\u00fan externo.");
        w.subseccion("Coincidencia temporal"); w.parrafo("Corresponde a eventos de entidades distintas cuya diferencia temporal se encuentra dentro de la ventana configurada de " + r.getConfiguracion().getVentanaTemporalMinutos() + " minutos.");
        w.subseccion("Coincidencia espacio-temporal"); w.parrafo("Requiere coincidencia temporal y compatibilidad con el criterio espacial seleccionado: " + r.getConfiguracion().getCriterioEspacial().getTextoVisible() + ".");
        w.subseccion("Cobertura"); w.parrafo("Cuando se eval\u00faa superposici\u00f3n de cobertura se utilizan, cuando est\u00e1n disponibles, coordenadas, azimut, apertura y radio de cobertura de las celdas. La apertura predeterminada configurada es " + r.getConfiguracion().getAperturaPorDefecto() + " grados.");
        w.subseccion("Sucesi\u00f3n y alternancia"); w.parrafo("Una sucesi\u00f3n describe actividad consecutiva de entidades diferentes. Una alternancia identifica reiteraci\u00f3n de patrones A > B > A o equivalentes dentro de la ventana establecida. Ninguna de estas m\u00e9tricas determina por s\u00ed sola el estado f\u00edsico de encendido o apagado de un dispositivo.");
        w.subseccion("Cl\u00fasteres"); w.parrafo("Los cl\u00fasteres agrupan entidades cuando alcanzan el umbral de recurrencia en dimensiones relacionales, temporales, geogr\u00e1ficas o en una combinaci\u00f3n de ellas. La recurrencia m\u00ednima de esta ejecuci\u00f3n fue " + r.getConfiguracion().getRecurrenciaMinima() + ".");
        w.subseccion("Movilidad, transiciones y viajes"); w.parrafo("La movilidad se construye como secuencia temporal de celdas observadas por entidad. Repeticiones consecutivas sobre la misma celda no se contabilizan como movimientos independientes. Las transiciones describen cada cambio entre dos celdas. Un viaje relevante agrupa los tramos de un mismo episodio cuando existe cambio de provincia, una excursi\u00f3n aproximada de 50 km o m\u00e1s, o una distancia acumulada de al menos 80 km. Para impedir que semanas de actividad local queden unidas artificialmente, una interrupci\u00f3n superior a 24 horas, 18 horas sin nuevo progreso territorial o una duraci\u00f3n m\u00e1xima de 96 horas separan recorridos. La representaci\u00f3n contin\u00faa siendo inferencial y no GPS.");
        w.subseccion("Evento asociado a m\u00faltiples entidades"); w.parrafo("Una \u00fanica fila vinculada simult\u00e1neamente a m\u00e1s de una entidad puede documentar una relaci\u00f3n telef\u00f3nica directa, pero no se duplica artificialmente para inferir dos posiciones independientes en movilidad, coincidencias espaciales, sucesiones o alternancias.");
    }

    private void seccion26Limitaciones(EscritorPDF w) throws IOException {
        w.seccion("26. Limitaciones interpretativas");
        w.cajaAdvertencia("Ubicaci\u00f3n: la asociaci\u00f3n de un evento a una celda no determina la posici\u00f3n exacta del dispositivo ni de su usuario. La cobertura representada es una aproximaci\u00f3n basada en par\u00e1metros t\u00e9cnicos disponibles.");
        w.cajaAdvertencia("Coincidencia: la coincidencia temporal, celular, geogr\u00e1fica o la superposici\u00f3n de coberturas no acredita por s\u00ed sola presencia conjunta, encuentro f\u00edsico, contacto personal ni relaci\u00f3n entre individuos.");
        w.cajaAdvertencia("Actividad: la ausencia de eventos no demuestra que un tel\u00e9fono se encuentre apagado, fuera de servicio o inactivo. Inicio y cese se refieren exclusivamente a actividad observada en los registros.");
        w.cajaAdvertencia("Movilidad: la sucesi\u00f3n entre celdas no equivale a una trayectoria GPS ni permite reconstruir por s\u00ed sola el camino exacto entre ubicaciones.");
        w.cajaAdvertencia("Calidad de fuente: los resultados dependen de la integridad, granularidad, exactitud y cobertura temporal de la informaci\u00f3n incorporada al sistema.");
        w.cajaFuerte("BELDELOR presenta hechos computables e inferencias t\u00e9cnicas acotadas. La valoraci\u00f3n investigativa, pericial o judicial corresponde al profesional interviniente.");
    }

    private void seccion27Trazabilidad(EscritorPDF w, ResultadoAnalisisBase r, RegistroReporteAnalitico registro, List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("27. Trazabilidad del an\u00e1lisis");
        w.campo("UUID del reporte", registro.getUuidReporte());
        w.campo("ID del an\u00e1lisis", r.getIdAnalisis());
        w.campo("Fecha/hora de emisi\u00f3n", registro.getFechaHora());
        w.campo("Versi\u00f3n BELDELOR", registro.getVersionBeldelor());
        w.campo("Eventos de entrada al reporte", String.valueOf(r.getResumen().getEventos()));
        w.campo("Entidades", String.valueOf(r.getResumen().getEntidades()));
        w.campo("Capturas CART incorporadas", String.valueOf(evidencias.size()));
        w.campo("Modo", registro.getModoAnalisis());
        w.campo("Representaci\u00f3n", registro.getNivelRepresentacion());
        w.campo("Par\u00e1metros", registro.getParametrosAnalisis());
        // The forensic session row is written only when a session UUID is present. An empty value
        // omits the row entirely.
        if (!registro.getUuidSesionForense().isEmpty()) w.campo("Sesi\u00f3n forense activa al emitir", registro.getUuidSesionForense());
        w.subseccion("Huellas de reproducibilidad");
        w.hashCompleto("SHA-256 l\u00f3gico del dataset analizado", registro.getHashDataset());
        w.hashCompleto("SHA-256 de la configuraci\u00f3n anal\u00edtica", registro.getHashConfiguracion());
        // The file's own hash cannot appear inside the file, because writing it would change the
        // bytes it describes.
        w.nota("El SHA-256 del propio archivo PDF se calcula despu\u00e9s de finalizar la escritura y queda registrado en analisis_reportes y en la auditor\u00eda de BELDELOR. No se incrusta dentro del mismo archivo para evitar una referencia criptogr\u00e1fica circular.");
    }

    private void seccion28AnexoCartografico(EscritorPDF w, List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("28. Anexo de capturas cartogr\u00e1ficas");
        if (evidencias.isEmpty()) { w.parrafo("No se incorporaron capturas cartogr\u00e1ficas a esta emisi\u00f3n."); return; }
        for (EvidenciaCartograficaAnalitica e : evidencias) {
            w.subseccion(e.getCodigo() + " - " + e.getTipo().getTextoVisible());
            // The check runs before the fields are written because its status is printed as the
            // Integridad field.
            IntegridadFigura integridad = verificarFigura(e);
            w.campo("Referencia de origen", e.getReferenciaOrigen());
            w.campo("Entidades", e.getEntidades()); w.campo("Per\u00edodo", e.getPeriodo()); w.campo("Criterio", e.getCriterio()); w.campo("Eventos", e.getIdsEventosCsv()); w.campo("Integridad", integridad.estado);
            w.hashCompleto("SHA-256 registrado", e.getSha256());
            // The image is embedded only when the check produced bytes. The description paragraph
            // below is still written when there is no image, so the entry is never left without
            // text.
            if (integridad.bytes.length > 0) {
                w.imagen(integridad.bytes, 455f, 500f, e.getCodigo() + " - " + e.getDescripcion());
            }
            w.parrafo(e.getDescripcion());
        }
    }

    private void seccion29AnexoEventos(EscritorPDF w, ResultadoAnalisisBase r, List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("29. Anexo de eventos relacionados");
        // The linked set removes IDs that appear in several findings or evidences, so each event
        // is counted once. The sort below then replaces insertion order with ascending numeric ID
        // order.
        Set<Integer> ids = new LinkedHashSet<>();
        for (ResultadoHallazgoAnalitico h : r.getHallazgos().getHallazgos()) ids.addAll(h.getIdsEventos());
        for (EvidenciaCartograficaAnalitica e : evidencias) ids.addAll(e.getIdsEventos());
        if (ids.isEmpty()) { w.parrafo("No existen eventos espec\u00edficamente referenciados por hallazgos o capturas cartogr\u00e1ficas."); return; }
        Map<Integer, EventoAnalitico> porId = eventosPorId(r);
        List<Integer> ordenados = new ArrayList<>(ids); Collections.sort(ordenados);
        int totalReferenciados = 0;
        // Only IDs that resolve to an analytic event with a non-null base event are counted.
        // Unresolved IDs are left out of both the KPI total and the table, so the total can be
        // lower than the number of IDs.
        for (Integer id : ordenados) { EventoAnalitico a = porId.get(id); if (a != null && a.getEvento() != null) totalReferenciados++; }
        // "Muestra incluida" is min(10, total). It equals the number of rows the loop below
        // produces, because that loop walks the same resolvable IDs and stops at 10.
        w.kpis("Eventos referenciados", String.valueOf(totalReferenciados),
                "Muestra incluida", String.valueOf(Math.min(10, totalReferenciados)),
                "Hallazgos OBS", String.valueOf(r.getHallazgos().getHallazgos().size()),
                "Capturas CART", String.valueOf(evidencias.size()));
        w.cajaNota("Este anexo es deliberadamente resumido para preservar el car\u00e1cter anal\u00edtico del informe. El detalle completo de los eventos relacionados permanece disponible en el M\u00f3dulo Anal\u00edtico y puede exportarse o imprimirse por separado cuando sea necesario.");
        List<List<String>> filas = new ArrayList<>();
        for (Integer id : ordenados) {
            // The cap of 10 must match the min(10, …) shown in the KPIs above.
            if (filas.size() >= 10) break;
            EventoAnalitico a = porId.get(id);
            if (a == null || a.getEvento() == null) continue;
            EventoCelda e = a.getEvento();
            filas.add(Arrays.asList(String.valueOf(id), a.getTipoAnalitico() == null ? "" : a.getTipoAnalitico().getTextoVisible(), e.getOrigen(), e.getDestino(), e.getIdCelda(), e.getLocalidad(), fecha(a.getInicioTemporal()), e.getFin()));
        }
        w.subseccion("Muestra de trazabilidad");
        // The eight column widths add up to 1.00.
        w.tabla(Arrays.asList("ID", "Tipo", "Origen", "Destino", "Celda", "Localidad", "Inicio", "Fin"), filas, new float[]{0.07f, 0.09f, 0.16f, 0.16f, 0.12f, 0.13f, 0.14f, 0.13f}, 6.3f);
        // Example: with 14 resolvable events, 10 rows are shown and the note reads "10 de 14" with
        // 4 remaining. With 10 or fewer, no note is written.
        if (totalReferenciados > filas.size()) w.nota("Se muestran " + filas.size() + " de " + totalReferenciados + " eventos referenciados. Los " + (totalReferenciados - filas.size()) + " restantes no se reproducen en este PDF para evitar convertir el reporte en una planilla extensa.");
    }

    private void seccion30Sintesis(EscritorPDF w, ResultadoAnalisisBase r, List<EvidenciaCartograficaAnalitica> evidencias) throws IOException {
        w.seccion("30. S\u00edntesis de resultados anal\u00edticos");
        w.parrafo("La ejecuci\u00f3n analiz\u00f3 " + r.getResumen().getEventos() + " eventos correspondientes a " + r.getResumen().getEntidades() + " entidades, dentro del per\u00edodo " + periodo(r) + ".");
        w.vineta("Se identificaron " + r.getRelacional().getRelacionesDirectas().size() + " pares con comunicaciones directas registradas.");
        w.vineta("Se identificaron " + r.getRelacional().getContactosComunes().size() + " contactos externos comunes.");
        w.vineta("Se registraron " + r.getActividadCruzada().getCoincidenciasEspacioTemporales().size() + " coincidencias espacio-temporales bajo el criterio configurado.");
        w.vineta("Se detectaron " + r.getMovilidad().getViajes().size() + " viajes relevantes, " + r.getMovilidad().getTotalCambiosCelda() + " cambios de celda y " + r.getMovilidad().getTotalRetornos() + " retornos observados.");
        // The OBS count here comes from getHallazgos().size(), while the other sections count
        // getHallazgos().getHallazgos().
        w.vineta("Se generaron " + r.getClusters().getClusters().size() + " cl\u00fasteres descriptivos y " + r.getHallazgos().size() + " observaciones OBS.");
        w.vineta("Se incorporaron " + evidencias.size() + " capturas cartogr\u00e1ficas CART al reporte.");
        w.parrafo("Esta s\u00edntesis resume resultados descriptivos producidos por los criterios documentados. La valoraci\u00f3n investigativa o pericial de dichos resultados corresponde a quien examine el conjunto de registros, contexto y dem\u00e1s elementos disponibles.");
    }

    /**
     * Takes contacts in the given order and stops after limite rows. The counter is incremented
     * before it is compared, so with limite 25 at most 25 rows are produced, and with 0 none are.
     */
    private List<List<String>> filasContactos(List<ResultadoContactoAnalitico> contactos, int limite) {
        List<List<String>> filas = new ArrayList<>(); int n = 0;
        for (ResultadoContactoAnalitico c : contactos) { if (n++ >= limite) break; filas.add(Arrays.asList(c.getNumeroMostrado(), c.getTipoContraparte().getTextoVisible(), String.valueOf(c.getEventos()), String.valueOf(c.getLlamadas()), String.valueOf(c.getSms()), String.valueOf(c.getDiasActivos()))); }
        return filas;
    }

    /**
     * Same cutoff rule as filasContactos, with the first and last dates added, giving eight
     * columns per row.
     */
    private List<List<String>> filasContactosDetalladas(List<ResultadoContactoAnalitico> contactos, int limite) {
        List<List<String>> filas = new ArrayList<>(); int n = 0;
        for (ResultadoContactoAnalitico c : contactos) { if (n++ >= limite) break; filas.add(Arrays.asList(c.getNumeroMostrado(), c.getTipoContraparte().getTextoVisible(), String.valueOf(c.getEventos()), String.valueOf(c.getLlamadas()), String.valueOf(c.getSms()), fecha(c.getPrimera()), fecha(c.getUltima()), String.valueOf(c.getDiasActivos()))); }
        return filas;
    }

    /**
     * No limit is applied: every entity contact becomes a row, in the given order.
     */
    private List<List<String>> filasContactosEntidad(List<ResultadoContactoEntidadAnalitica> contactos) {
        List<List<String>> filas = new ArrayList<>();
        for (ResultadoContactoEntidadAnalitica c : contactos) filas.add(Arrays.asList(c.getNumeroMostrado(), c.getEntidadesVisible(), String.valueOf(c.getEventos()), String.valueOf(c.getLlamadas()), String.valueOf(c.getSms()), fecha(c.getPrimera()), fecha(c.getUltima())));
        return filas;
    }

}
