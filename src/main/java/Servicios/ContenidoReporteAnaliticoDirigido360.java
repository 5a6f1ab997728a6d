/*
 * Turns a directed-analysis exploration result and its synthesis into an ordered list of titled
 * tables, meant to be rendered by a report writer. All the work happens once, inside the
 * constructor: it validates the input, substitutes an empty synthesis when none is given, and then
 * calls construir. construir appends fourteen sections in a fixed order, each built from entities,
 * networks, comparisons, findings or chronology entries. Every cell passes through fila and texto,
 * so each row is a list of already formatted strings. The row-building helpers skip null elements
 * throughout, and the evidence section deduplicates references across every part of the result.
 */
package Servicios;

import Modelo.Analisis.ModoExploracionEntidad360;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroCronologiaDirigida360;
import Modelo.Analisis.ResultadoAristaRedSocial360;
import Modelo.Analisis.ResultadoCaminoRedSocial360;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoContactoEntidad360;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoHallazgoDirigido360;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.ResultadoSintesisDirigida360;
import Modelo.Analisis.ResultadoViajeEntidad360;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Immutable once built: the section list is filled only during construction, and the other methods
 * only read the two inputs or derive display strings from them.
 */
final class ContenidoReporteAnaliticoDirigido360 {

    /**
     * Shared day-first, 24-hour pattern used by fecha, so every date in every table has the same
     * shape, for example 05/03/2024 14:07:09.
     */
    static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * One report table: a title, header columns, rows of display strings and a footnote; header
     * and row order must match position by position because cells carry no column name.
     */
    static final class Seccion {
        final String titulo;
        final List<String> columnas;
        final List<List<String>> filas;
        final String nota;

        Seccion(String titulo, List<String> columnas, List<List<String>> filas, String nota) {
            // Title and note are trimmed, and null becomes an empty string, so renderers never
            // receive null text.
            this.titulo = safe(titulo);
            // The outer lists are copied into unmodifiable lists, so later changes to the caller's
            // lists do not alter the section; the inner row lists are shared, not copied, and null
            // columns or rows become empty lists.
            this.columnas = columnas == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<String>(columnas));
            this.filas = filas == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<List<String>>(filas));
            this.nota = safe(nota);
        }
    }

    private final ResultadoExploracionEntidad360 explorador;
    private final ResultadoSintesisDirigida360 sintesis;
    private final String idAnalisisDirigido;
    /**
     * Appended to only by the agregar methods called from construir, so the order of those calls
     * is the order of sections in the report.
     */
    private final List<Seccion> secciones = new ArrayList<Seccion>();

    ContenidoReporteAnaliticoDirigido360(String idAnalisisDirigido,
                                         ResultadoExploracionEntidad360 explorador,
                                         ResultadoSintesisDirigida360 sintesis) {
        // A result with no target entities is rejected, so every later builder can assume at least
        // one entity row exists.
        if (explorador == null || explorador.getEntidades().isEmpty()) {
            throw new IllegalArgumentException("El ANÁLISIS DIRIGIDO no tiene resultados para documentar.");
        }
        this.idAnalisisDirigido = safe(idAnalisisDirigido);
        this.explorador = explorador;
        // An empty synthesis stands in for null, letting the findings, chronology and warning code
        // call sintesis without null checks.
        this.sintesis = sintesis == null ? new ResultadoSintesisDirigida360() : sintesis;
        // Must run last: the section builders read idAnalisisDirigido, explorador and sintesis,
        // which are all assigned by this point.
        construir();
    }

    ResultadoExploracionEntidad360 getExplorador() { return explorador; }
    ResultadoSintesisDirigida360 getSintesis() { return sintesis; }
    String getIdAnalisisDirigido() { return idAnalisisDirigido; }
    /**
     * Callers get a read-only view over the internal list rather than the list itself.
     */
    List<Seccion> getSecciones() { return Collections.unmodifiableList(secciones); }

    String modoVisible() {
        ModoExploracionEntidad360 modo = explorador.getModo();
        return modo == null ? "—" : modo.getTextoVisible();
    }

    /**
     * Maps the two scope flags to a label: both set gives AMBOS, only general gives
     * LLAMADAS/SMS/GPRS, only other sources gives OTRAS FUENTES, and neither gives the
     * undocumented-scope text.
     */
    String alcanceVisible() {
        if (explorador.isIncluirGeneral() && explorador.isIncluirOtrasFuentes()) return "AMBOS";
        if (explorador.isIncluirGeneral()) return "LLAMADAS/SMS/GPRS";
        if (explorador.isIncluirOtrasFuentes()) return "OTRAS FUENTES";
        return "Sin alcance documentado";
    }

    /**
     * The checks run in order: other sources off, then the all-sources flag, then an empty id set;
     * only when specific ids remain are they listed, so ids 3 and 7 produce "3, 7".
     */
    String fuentesVisible() {
        if (!explorador.isIncluirOtrasFuentes()) return "No aplica";
        if (explorador.isIncluirTodasFuentesOtras()) return "Todas las fuentes OTRAS disponibles";
        if (explorador.getIdsFuentesOtras().isEmpty()) return "Sin fuentes OTRAS seleccionadas";
        return explorador.getIdsFuentesOtras().stream()
                .map(String::valueOf)
                .collect(Collectors.joining(", "));
    }

    /**
     * Collects one label per target entity in encounter order, keeping only the first copy of each
     * exact string, so queries "A", "A" and a blank query whose visible entity is "B" give "A |
     * B".
     */
    String consultasVisible() {
        List<String> consultas = new ArrayList<String>();
        for (ResultadoEntidad360 entidad : explorador.getEntidades()) {
            if (entidad == null) continue;
            // The original query wins when it has non-blank text; otherwise the visible entity
            // name is used. Note that the emptiness test trims, but the chosen value itself is
            // stored untrimmed.
            String base = !safe(entidad.getConsultaOriginal()).isEmpty()
                    ? entidad.getConsultaOriginal()
                    : entidad.getEntidadVisible();
            if (!base.isEmpty() && !consultas.contains(base)) {
                consultas.add(base);
            }
        }
        return consultas.isEmpty() ? "—" : String.join(" | ", consultas);
    }

    /**
     * Finds the earliest first activity and the latest last activity across all entities
     * independently, so the two ends may come from different entities; with entity 1 spanning
     * 01/01–05/01 and entity 2 spanning 03/01–09/01, the period is 01/01 to 09/01.
     */
    String periodoVisible() {
        LocalDateTime primera = null;
        LocalDateTime ultima = null;
        for (ResultadoEntidad360 e : explorador.getEntidades()) {
            if (e == null) continue;
            if (e.getPrimera() != null && (primera == null || e.getPrimera().isBefore(primera))) {
                primera = e.getPrimera();
            }
            if (e.getUltima() != null && (ultima == null || e.getUltima().isAfter(ultima))) {
                ultima = e.getUltima();
            }
        }
        // Both ends are required; if every entity lacks either a first or a last timestamp, a
        // fallback text is shown instead of a half-open range.
        if (primera == null || ultima == null) return "Sin fecha/hora suficiente";
        return fecha(primera) + " — " + fecha(ultima);
    }

    /**
     * Each category adds at most one warning, because the loop breaks at its first truncated item.
     * Warnings appear in a fixed order: entities, networks, comparisons, then the two synthesis
     * flags, joined with single spaces.
     */
    String advertenciasTruncado() {
        List<String> avisos = new ArrayList<String>();
        for (ResultadoEntidad360 entidad : explorador.getEntidades()) {
            if (entidad != null && entidad.isViajesTruncados()) {
                avisos.add("Al menos una entidad presenta viajes truncados visualmente.");
                break;
            }
        }
        for (ResultadoRedSocialMultisalto360 red : explorador.getRedes()) {
            if (red != null && red.isTruncada()) {
                avisos.add("Al menos una red multisalto fue truncada por seguridad/rendimiento.");
                break;
            }
        }
        for (ResultadoComparacionEntidades360 comparacion : explorador.getComparaciones()) {
            if (comparacion != null && comparacion.isEspaciosTruncados()) {
                avisos.add("El comparador X↔Y acotó contextos espaciales visibles.");
                break;
            }
        }
        if (sintesis.isHallazgosTruncados()) avisos.add("Los hallazgos muestran una vista documental limitada.");
        if (sintesis.isCronologiaTruncada()) avisos.add("La cronología muestra una vista documental limitada.");
        return avisos.isEmpty() ? "Sin truncamientos informados." : String.join(" ", avisos);
    }

    /**
     * Fixes the section order of the report; reordering these calls reorders the output tables,
     * and nothing else depends on that order.
     */
    private void construir() {
        agregarConsultaConfiguracion();
        agregarEntidadesObjetivo();
        agregarContactosYRelaciones();
        agregarRedesYCaminos();
        agregarComparador();
        agregarTiempoYCoincidencias();
        agregarZonasYMovilidad();
        agregarIdentidadTecnica();
        agregarHallazgos();
        agregarCronologia();
        agregarEvidencias();
    }

    /**
     * Key-value table with one row per setting or count. Numeric values reach fila as objects and
     * are turned into text by texto, so counts print as plain integers.
     */
    private void agregarConsultaConfiguracion() {
        secciones.add(new Seccion(
                "Consulta y configuración dirigida",
                Arrays.asList("Campo", "Valor"),
                filas(
                        fila("ID de análisis dirigido", idAnalisisDirigido),
                        fila("Consulta(s)", consultasVisible()),
                        fila("Modo", modoVisible()),
                        fila("Alcance", alcanceVisible()),
                        fila("Fuentes OTRAS", fuentesVisible()),
                        fila("Profundidad de red", explorador.getProfundidadRed()),
                        fila("Ventana temporal", explorador.getVentanaTemporalMinutos() + " min"),
                        fila("Período observado", periodoVisible()),
                        fila("Entidades objetivo", explorador.getEntidades().size()),
                        fila("Redes generadas", explorador.getRedes().size()),
                        fila("Comparaciones X↔Y", explorador.getComparaciones().size()),
                        fila("Registros recorridos", explorador.getRegistrosRecorridos()),
                        fila("Hallazgos visibles", sintesis.getHallazgos().size()),
                        fila("Hallazgos totales", sintesis.getHallazgosTotales()),
                        fila("Cronología visible", sintesis.getCronologia().size()),
                        fila("Cronología total", sintesis.getCronologiaTotal()),
                        fila("Advertencias", advertenciasTruncado())
                ),
                "Este reporte consume exclusivamente el resultado vigente del ANÁLISIS DIRIGIDO. No modifica el universo ni los filtros del ANÁLISIS COMPLETO."
        ));
    }

    /**
     * One row per non-null entity with twenty-one cells, in the same order as the header list
     * below; adding a column means changing both lists at the same position.
     */
    private void agregarEntidadesObjetivo() {
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoEntidad360 e : explorador.getEntidades()) {
            if (e == null) continue;
            filas.add(fila(
                    e.getEntidadVisible(),
                    e.getConsultaOriginal(),
                    e.getTipo().getTextoVisible(),
                    e.isAbonadoConocido() ? "Sí" : "No",
                    e.getRegistros(),
                    e.getGeneral(),
                    e.getOtrasFuentes(),
                    e.getLlamadas(),
                    e.getSms(),
                    e.getGprs(),
                    e.getOtros(),
                    e.getRelacionesDirectas(),
                    e.getContactos().size(),
                    e.getViajesTotales(),
                    e.getCeldas(),
                    e.getLocalidades(),
                    e.getProvincias(),
                    e.getFuentesExternas(),
                    safe(e.getHorariosFrecuentes()),
                    fecha(e.getPrimera()),
                    fecha(e.getUltima())
            ));
        }
        secciones.add(new Seccion(
                "Entidades objetivo y perfil resumido",
                Arrays.asList("Entidad", "Consulta original", "Tipo", "Abonado conocido", "Registros", "GENERAL", "OTRAS",
                        "Llamadas", "SMS", "GPRS", "Otros", "Relaciones directas", "Contactos visibles", "Viajes totales",
                        "Celdas", "Localidades", "Provincias", "Fuentes externas", "Horarios frecuentes",
                        "Primera actividad", "Última actividad"),
                filas,
                "La entidad observada puede corresponder a abonado, MSISDN, número observado, IMEI, IMSI, IP u otra identidad técnica."
        ));
    }

    /**
     * Flattens contacts into one row per contact, each prefixed with its owning entity, so an
     * entity without contacts adds no rows.
     */
    private void agregarContactosYRelaciones() {
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoEntidad360 e : explorador.getEntidades()) {
            if (e == null) continue;
            for (ResultadoContactoEntidad360 c : e.getContactos()) {
                if (c == null) continue;
                filas.add(fila(
                        e.getEntidadVisible(),
                        c.getVisible(),
                        c.getRegistros(),
                        c.getGeneral(),
                        c.getOtrasFuentes(),
                        fecha(c.getPrimera()),
                        fecha(c.getUltima())
                ));
            }
        }
        secciones.add(new Seccion(
                "Contactos y relaciones directas",
                Arrays.asList("Entidad origen", "Contacto", "Registros", "GENERAL", "OTRAS", "Primera", "Última"),
                filas,
                "En modo CONJUNTO/CORRELACIONADO estas relaciones siguen documentándose por entidad objetivo."
        ));
    }

    /**
     * Emits three sections from the same network list: a summary, the paths between roots, and the
     * edges. In this first table the number starts at 1 and counts only non-null networks.
     */
    private void agregarRedesYCaminos() {
        List<List<String>> filasRedes = new ArrayList<List<String>>();
        int indice = 1;
        for (ResultadoRedSocialMultisalto360 red : explorador.getRedes()) {
            if (red == null) continue;
            filasRedes.add(fila(
                    indice,
                    join(red.getRaices(), " | "),
                    red.getNodos().size(),
                    red.getAristas().size(),
                    red.getProfundidadSolicitada(),
                    red.getProfundidadAlcanzada(),
                    red.getCierresCiclo(),
                    red.isTruncada() ? "Sí" : "No"
            ));
            indice++;
        }
        secciones.add(new Seccion(
                "Redes multisalto",
                Arrays.asList("Red", "Raíz/raíces", "Nodos", "Aristas", "Profundidad solicitada", "Profundidad alcanzada", "Ciclos", "Truncada"),
                filasRedes,
                "La visualización radial tipo araña es selectiva. El detalle exacto permanece en evidencia, caminos y tablas."
        ));

        // The counter is reset for the path table. Here a null network still consumes a number, so
        // each path's network number follows the network's position in getRedes().
        List<List<String>> filasCaminos = new ArrayList<List<String>>();
        indice = 1;
        for (ResultadoRedSocialMultisalto360 red : explorador.getRedes()) {
            if (red == null) { indice++; continue; }
            for (ResultadoCaminoRedSocial360 camino : red.getCaminosEntreRaices()) {
                if (camino == null) continue;
                filasCaminos.add(fila(indice, camino.getOrigen(), camino.getDestino(), camino.getSaltos(), camino.getCaminoVisible()));
            }
            indice++;
        }
        secciones.add(new Seccion(
                "Caminos entre raíces",
                Arrays.asList("Red", "Origen", "Destino", "Saltos", "Camino mínimo"),
                filasCaminos,
                "Cuando no existe camino mínimo documentado, el comparador X↔Y puede indicar relación no aplicable o sin evidencia suficiente."
        ));

        // Edge rows are numbered the same way as path rows, so an edge and a path from the same
        // network share the same network number.
        List<List<String>> filasAristas = new ArrayList<List<String>>();
        indice = 1;
        for (ResultadoRedSocialMultisalto360 red : explorador.getRedes()) {
            if (red == null) { indice++; continue; }
            for (ResultadoAristaRedSocial360 arista : red.getAristas()) {
                if (arista == null) continue;
                filasAristas.add(fila(
                        indice,
                        arista.getEntidadA(),
                        arista.getEntidadB(),
                        arista.getRegistros(),
                        arista.getGeneral(),
                        arista.getOtrasFuentes(),
                        fecha(arista.getPrimera()),
                        fecha(arista.getUltima()),
                        referenciaVisible(arista.getEvidencias())
                ));
            }
            indice++;
        }
        secciones.add(new Seccion(
                "Aristas de red documentadas",
                Arrays.asList("Red", "Entidad A", "Entidad B", "Registros", "GENERAL", "OTRAS", "Primera", "Última", "Referencia"),
                filasAristas,
                "La relación indirecta debe leerse junto con el camino correspondiente; la red no implica por sí sola identidad personal."
        ));
    }

    /**
     * One row per non-null comparison with sixteen cells, in header order. The shared IMEI, IMSI
     * and IP sets are joined with " | " and blank values removed.
     */
    private void agregarComparador() {
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoComparacionEntidades360 c : explorador.getComparaciones()) {
            if (c == null) continue;
            filas.add(fila(
                    c.getParVisible(),
                    c.tieneRelacionDirecta() ? "Sí" : "No",
                    c.tieneRelacionIndirecta() ? "Sí" : "No",
                    c.getSaltosRelacion(),
                    c.getCaminoRelacion(),
                    c.getRelacionesDirectas(),
                    c.getCoincidenciasTemporales(),
                    c.getCoincidenciasEspacioTemporales(),
                    c.getCoincidenciasMismaCelda(),
                    c.getCoincidenciasCoberturaSuperpuesta(),
                    c.getContextosEspacialesTotales(),
                    c.getTrayectoriasCompatibles(),
                    join(c.getImeiCompartidos(), " | "),
                    join(c.getImsiCompartidos(), " | "),
                    join(c.getIpCompartidas(), " | "),
                    referenciaVisible(c.getEvidencias())
            ));
        }
        secciones.add(new Seccion(
                "Comparador X ↔ Y",
                Arrays.asList("Par", "Relación directa", "Relación indirecta", "Saltos", "Camino mínimo", "Eventos directos",
                        "Coincidencias temporales", "Coincidencias espacio-temporales", "Misma celda", "Cobertura superpuesta",
                        "Contextos espaciales", "Movilidad correlacionada", "IMEI compartidos", "IMSI compartidos",
                        "IP compartidas", "Referencia"),
                filas,
                "Si no existe geografía suficiente, las coincidencias espaciales se documentan como no aplicables o con evidencia insuficiente; nunca se inventan posiciones."
        ));
    }

    /**
     * Reuses the comparisons from the X↔Y table to give a time-focused view. The minimum, mean and
     * maximum time gaps are passed to fila as returned, so texto decides their format: Double or
     * Float values get two decimals, other values print as given.
     */
    private void agregarTiempoYCoincidencias() {
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoComparacionEntidades360 c : explorador.getComparaciones()) {
            if (c == null) continue;
            filas.add(fila(
                    c.getParVisible(),
                    c.getCoincidenciasTemporales(),
                    c.getCoincidenciasSoloTemporales(),
                    c.getCoincidenciasEspacioTemporales(),
                    c.getDiferenciaTemporalMinimaSegundos(),
                    c.getDiferenciaTemporalMediaSegundos(),
                    c.getDiferenciaTemporalMaximaSegundos(),
                    c.getContextosEspacialesMismaCelda(),
                    c.getContextosEspacialesCoberturaSuperpuesta(),
                    join(c.getContextosEspaciales(), " | ")
            ));
        }
        secciones.add(new Seccion(
                "Tiempo y coincidencias",
                Arrays.asList("Par", "Coincidencias temporales", "Solo temporales", "Coincidencias espacio-temporales",
                        "Dif. mínima (s)", "Dif. media (s)", "Dif. máxima (s)", "Contextos misma celda",
                        "Contextos cobertura superpuesta", "Contexto espacial"),
                filas,
                "Misma celda y coberturas superpuestas se conservan como evidencia espacial comprobable e histórica."
        ));
    }

    /**
     * One row per trip of each entity. Distance and minimum speed are formatted explicitly with
     * two decimals, so 3.14159 km prints as "3.14".
     */
    private void agregarZonasYMovilidad() {
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoEntidad360 e : explorador.getEntidades()) {
            if (e == null) continue;
            for (ResultadoViajeEntidad360 viaje : e.getViajes()) {
                if (viaje == null) continue;
                filas.add(fila(
                        e.getEntidadVisible(),
                        viaje.getDesde(),
                        viaje.getHacia(),
                        fecha(viaje.getInicio()),
                        fecha(viaje.getFin()),
                        decimal(viaje.getDistanciaKm()),
                        viaje.getSegundos(),
                        decimal(viaje.getVelocidadMinimaKmh()),
                        viaje.isIntervaloSinObservacion() ? "Sí" : "No",
                        viaje.isRevisarCompatibilidad() ? "Sí" : "No",
                        referenciaVisible(viaje.getEvidencias())
                ));
            }
        }
        secciones.add(new Seccion(
                "Zonas y movilidad",
                Arrays.asList("Entidad", "Desde", "Hacia", "Inicio", "Fin", "Distancia km", "Duración s",
                        "Velocidad mínima km/h", "Intervalo sin observación", "Revisar compatibilidad", "Referencia"),
                filas,
                "Los viajes representan secuencia observada. No se infieren rutas GPS ni trayectorias continuas."
        ));
    }

    /**
     * Builds two sections: a per-entity technical identity profile, then a table with only those
     * comparisons that report shared technical identity.
     */
    private void agregarIdentidadTecnica() {
        List<List<String>> perfiles = new ArrayList<List<String>>();
        for (ResultadoEntidad360 e : explorador.getEntidades()) {
            if (e == null) continue;
            perfiles.add(fila(
                    e.getEntidadVisible(),
                    join(e.getImei(), " | "),
                    join(e.getImsi(), " | "),
                    join(e.getIp(), " | "),
                    join(e.getFuentes(), " | "),
                    referenciaVisible(e.getEvidencias())
            ));
        }
        secciones.add(new Seccion(
                "Identidad técnica por entidad",
                Arrays.asList("Entidad", "IMEI", "IMSI", "IP", "Fuentes", "Referencia"),
                perfiles,
                "IMEI, IMSI e IP conservan significados distintos. IP compartida es un indicio técnico más débil por IP dinámica o CGNAT."
        ));

        List<List<String>> compartidas = new ArrayList<List<String>>();
        for (ResultadoComparacionEntidades360 c : explorador.getComparaciones()) {
            // Comparisons without shared IMEI, IMSI or IP are skipped, so this table can be empty
            // even when the comparator table is not.
            if (c == null || !c.tieneIdentidadTecnicaCompartida()) continue;
            compartidas.add(fila(
                    c.getParVisible(),
                    join(c.getImeiCompartidos(), " | "),
                    join(c.getImsiCompartidos(), " | "),
                    join(c.getIpCompartidas(), " | "),
                    referenciaVisible(c.getEvidencias())
            ));
        }
        secciones.add(new Seccion(
                "Identidad técnica compartida",
                Arrays.asList("Par", "IMEI compartidos", "IMSI compartidos", "IP compartidas", "Referencia"),
                compartidas,
                "La coincidencia técnica se documenta exactamente según el tipo de valor compartido; no se fusionan categorías."
        ));
    }

    /**
     * Lists only the findings held in the synthesis list; the total count shown in the
     * configuration section comes separately from getHallazgosTotales.
     */
    private void agregarHallazgos() {
        List<List<String>> filas = new ArrayList<List<String>>();
        for (ResultadoHallazgoDirigido360 h : sintesis.getHallazgos()) {
            if (h == null) continue;
            filas.add(fila(
                    h.getId(),
                    h.getTipo().getTextoVisible(),
                    h.getEntidades(),
                    h.getTitulo(),
                    h.getValor(),
                    h.getDetalle(),
                    referenciaVisible(h.getEvidencias())
            ));
        }
        secciones.add(new Seccion(
                "Hallazgos dirigidos",
                Arrays.asList("ID", "Tipo", "Entidades", "Título", "Valor", "Detalle", "Referencia"),
                filas,
                "Los hallazgos no usan puntajes mágicos. Cada fila conserva evidencia explícita o referencias trazables."
        ));
    }

    /**
     * Rows follow the synthesis list order exactly; no sorting is applied here.
     */
    private void agregarCronologia() {
        List<List<String>> filas = new ArrayList<List<String>>();
        for (RegistroCronologiaDirigida360 r : sintesis.getCronologia()) {
            if (r == null) continue;
            filas.add(fila(fecha(r.getMomento()), r.getEntidad(), r.getTipo(), r.getDescripcion(), referenciaVisible(r.getEvidencias())));
        }
        secciones.add(new Seccion(
                "Cronología dirigida",
                Arrays.asList("Momento", "Entidad", "Tipo", "Descripción", "Referencia"),
                filas,
                "Las referencias usan G:id_evento u O:id_fuente:id_registro. Ord. nunca actúa como identidad."
        ));
    }

    /**
     * Gathers references from every part of the result into one ordered map. First come entity
     * evidence, then map evidence, then trip evidence, followed by network edges, comparisons,
     * findings and chronology. Because the map keeps insertion order and agregarReferencias keeps
     * the first copy, a reference that appears in several places sits at its earliest position.
     */
    private void agregarEvidencias() {
        Map<String, ReferenciaRegistroAnalitico> unicas = new LinkedHashMap<String, ReferenciaRegistroAnalitico>();
        for (ResultadoEntidad360 entidad : explorador.getEntidades()) {
            if (entidad == null) continue;
            agregarReferencias(unicas, entidad.getEvidencias());
            agregarReferencias(unicas, entidad.getEvidenciasMapa());
            for (ResultadoViajeEntidad360 viaje : entidad.getViajes()) {
                if (viaje != null) agregarReferencias(unicas, viaje.getEvidencias());
            }
        }
        for (ResultadoRedSocialMultisalto360 red : explorador.getRedes()) {
            if (red == null) continue;
            for (ResultadoAristaRedSocial360 arista : red.getAristas()) {
                if (arista != null) agregarReferencias(unicas, arista.getEvidencias());
            }
        }
        for (ResultadoComparacionEntidades360 comparacion : explorador.getComparaciones()) {
            if (comparacion != null) agregarReferencias(unicas, comparacion.getEvidencias());
        }
        for (ResultadoHallazgoDirigido360 hallazgo : sintesis.getHallazgos()) {
            if (hallazgo != null) agregarReferencias(unicas, hallazgo.getEvidencias());
        }
        for (RegistroCronologiaDirigida360 r : sintesis.getCronologia()) {
            if (r != null) agregarReferencias(unicas, r.getEvidencias());
        }

        List<List<String>> filas = new ArrayList<List<String>>();
        for (ReferenciaRegistroAnalitico ref : unicas.values()) {
            if (ref == null) continue;
            // The repository column uses name() of the data origin, or an empty cell when it is
            // absent. The last three cells are always left empty, so coordinates and spatial
            // context are never filled here.
            filas.add(fila(
                    ref.getOrigenDatos() == null ? "" : ref.getOrigenDatos().name(),
                    ref.getReferenciaVisible(),
                    ref.getClaveTrazabilidad(),
                    ref.getDescripcionFuente(),
                    fecha(ref.getMomento()),
                    "",
                    "",
                    ""
            ));
        }
        secciones.add(new Seccion(
                "Evidencia y referencias exactas",
                Arrays.asList("Repositorio", "Referencia", "Clave trazabilidad", "Descripción", "Momento",
                        "Latitud", "Longitud", "Contexto espacial"),
                filas,
                "La evidencia consolidada resume las referencias más relevantes del resultado dirigido vigente."
        ));
    }

    // Deduplica por clave de trazabilidad (o referencia visible si falta); conserva la primera aparición.
    private void agregarReferencias(Map<String, ReferenciaRegistroAnalitico> destino,
                                    List<ReferenciaRegistroAnalitico> refs) {
        // A null list adds nothing. A reference whose trace key and visible text are both blank is
        // dropped, because it has no key to deduplicate on.
        if (refs == null) return;
        for (ReferenciaRegistroAnalitico ref : refs) {
            if (ref == null) continue;
            String clave = safe(ref.getClaveTrazabilidad());
            if (clave.isEmpty()) clave = safe(ref.getReferenciaVisible());
            if (clave.isEmpty() || destino.containsKey(clave)) continue;
            destino.put(clave, ref);
        }
    }

    /**
     * Varargs assembler for fixed tables. Null rows are dropped, and a null array yields an empty
     * list.
     */
    private static List<List<String>> filas(List<String>... filas) {
        List<List<String>> salida = new ArrayList<List<String>>();
        if (filas != null) {
            for (List<String> fila : filas) {
                if (fila != null) salida.add(fila);
            }
        }
        return salida;
    }

    /**
     * Converts every cell through texto, so the resulting row holds only strings and never null; a
     * null array gives an empty row.
     */
    private static List<String> fila(Object... valores) {
        List<String> salida = new ArrayList<String>();
        if (valores != null) {
            for (Object valor : valores) salida.add(texto(valor));
        }
        return salida;
    }

    /**
     * Formats by runtime type: null becomes "", LocalDateTime uses the shared date pattern, and
     * Double or Float uses two decimals. Anything else uses String.valueOf and is trimmed, so
     * Integer 5 gives "5" and 2.5 gives "2.50".
     */
    private static String texto(Object valor) {
        if (valor == null) return "";
        if (valor instanceof LocalDateTime) return fecha((LocalDateTime) valor);
        // The floating-point checks must come before the generic String.valueOf, or 2.5 would
        // print as "2.5" instead of the fixed two-decimal form.
        if (valor instanceof Double || valor instanceof Float) return decimal(((Number) valor).doubleValue());
        return String.valueOf(valor).trim();
    }

    /**
     * A missing timestamp becomes an empty cell rather than a placeholder.
     */
    private static String fecha(LocalDateTime fecha) {
        return fecha == null ? "" : FECHA.format(fecha);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale is, so 1234.5
     * always prints "1234.50" and never "1234,50".
     */
    private static String decimal(double valor) {
        return String.format(Locale.ROOT, "%.2f", valor);
    }

    /**
     * Nulls and values that are blank after trimming are dropped. The result follows the set's own
     * iteration order, so ordering depends on the Set implementation the caller supplies.
     */
    private static String join(Set<?> valores, String separador) {
        if (valores == null || valores.isEmpty()) return "";
        return valores.stream()
                .filter(v -> v != null)
                .map(String::valueOf)
                .map(String::trim)
                .filter(v -> !v.isEmpty())
                .collect(Collectors.joining(separador));
    }

    // Muestra como máximo 6 referencias distintas.
    private static String referenciaVisible(List<ReferenciaRegistroAnalitico> refs) {
        // Each reference contributes its visible text, or its trace key when that text is blank.
        // Duplicates are compared as exact strings, so a list holding A, A and B renders as "A |
        // B". Blank entries do not count toward the limit of six.
        if (refs == null || refs.isEmpty()) return "";
        List<String> visibles = new ArrayList<String>();
        for (ReferenciaRegistroAnalitico ref : refs) {
            if (ref == null) continue;
            String v = safe(ref.getReferenciaVisible());
            if (v.isEmpty()) v = safe(ref.getClaveTrazabilidad());
            if (!v.isEmpty() && !visibles.contains(v)) visibles.add(v);
            if (visibles.size() >= 6) break;
        }
        return String.join(" | ", visibles);
    }

    /**
     * Null-tolerant trim shared by every method that reads optional text, so emptiness checks
     * elsewhere can call isEmpty directly.
     */
    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
