/*
 * Collects IMEI, IMSI and IP values from unified analytic records, ties each one to the subscriber
 * entity the record resolves to, and turns the totals into link, grouping and finding results. A
 * caller gets an Acumulador from nuevoAcumulador with the selected subscribers, passes records one
 * at a time to incorporar, then calls construir. Each technical value gets an AcValor that holds
 * one AcVinculo per entity; IMEI and IMSI values also feed a per-entity AcEntidad, which detects
 * one entity seen with several devices or SIMs. Fixed caps bound distinct values, links per value,
 * total links and entities; reaching any cap sets flags that are copied into the result.
 */
package Servicios;

import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoAgrupamientoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoHallazgoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoVinculoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoHallazgoIdentidadTecnicaUnificada;
import Modelo.Analisis.TipoIdentidadTecnicaUnificada;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Apart from the constants, its only field is the number normalizer, which every accumulator
 * created from this instance shares; all per-run state lives in Acumulador.
 */
public final class ServicioIdentidadTecnicaUnificada {

    /**
     * Evidence cap applied to the AcValor, AcVinculo and AcEntidad lists in agregarEvidencia, and
     * passed as the limit when evidence is copied into result objects.
     */
    private static final int MAX_EVIDENCIAS_POR_RESULTADO = 8;
    /**
     * Caps the visible link list in construir, and also the grouping and finding lists after they
     * are sorted.
     */
    private static final int MAX_VINCULOS_VISUALES = 20000;
    /**
     * Distinct-value caps per type, chosen by limiteValores; a value that is new once its map is
     * full is dropped and does not appear in the distinct counts.
     */
    private static final int MAX_IP_UNICAS_EN_MEMORIA = 100000;
    private static final int MAX_IMEI_UNICOS_EN_MEMORIA = 100000;
    private static final int MAX_IMSI_UNICOS_EN_MEMORIA = 100000;
    /**
     * Caps the number of AcEntidad entries in porEntidad, which are kept only for IMEI and IMSI.
     */
    private static final int MAX_ENTIDADES_TECNICAS_EN_MEMORIA = 100000;
    /**
     * Global cap on AcVinculo objects across all values, counted in vinculosTecnicosRetenidos.
     */
    private static final int MAX_VINCULOS_TECNICOS_EN_MEMORIA = 200000;
    /**
     * Per-value link caps: an IMEI or IMSI value may link up to 2000 entities, but an IP only 250.
     */
    private static final int MAX_VINCULOS_POR_VALOR_FUERTE = 2000;
    private static final int MAX_VINCULOS_POR_IP = 250;

    /**
     * Used for both phone-number keys (normalizar) and digit extraction (extraerDigitos), so keys
     * and identifiers follow one normalization.
     */
    private final NormalizadorNumeroAbonado normalizadorNumero = new NormalizadorNumeroAbonado();

    /**
     * Each call returns an independent accumulator with its own subscriber index, which is built
     * once here from the given selection.
     */
    public Acumulador nuevoAcumulador(Collection<EntidadAnalitica> abonadosSeleccionados) {
        return new Acumulador(abonadosSeleccionados);
    }

    /**
     * An inner class, so it reads the outer normalizer and caps; it keeps mutable maps and
     * counters and has no synchronization.
     */
    public final class Acumulador {
        /**
         * Normalized number key to known subscriber; several keys may point to the same
         * EntidadConocida, so all numbers of one subscriber resolve to one canonical key.
         */
        private final Map<String, EntidadConocida> abonadoPorClave = new HashMap<>();
        /**
         * Subscriber id to known subscriber, used only when a call record has no usable declared
         * number but exactly one related subscriber id.
         */
        private final Map<Long, EntidadConocida> abonadoPorId = new HashMap<>();
        /**
         * One insertion-ordered map per type from normalized value to accumulator; insertion order
         * decides which links survive the visible cap in construir.
         */
        private final EnumMap<TipoIdentidadTecnicaUnificada, LinkedHashMap<String, AcValor>> porTipo = new EnumMap<>(TipoIdentidadTecnicaUnificada.class);
        /**
         * Keyed by entity key; only IMEI and IMSI values reach it, as incorporarValor skips IP for
         * entity tracking.
         */
        private final LinkedHashMap<String, AcEntidad> porEntidad = new LinkedHashMap<>();
        /**
         * Counts every record with at least one valid technical value, even when caps then dropped
         * all of its values.
         */
        private long registrosConDatoTecnico;
        /**
         * Set only when an IP value or IP link is refused by a cap.
         */
        private boolean analisisIpTruncado;
        /**
         * Set by any cap in incorporarValor and possibly again when construir trims the grouping
         * or finding lists.
         */
        private boolean analisisTecnicoAcotadoPorMemoria;
        /**
         * Count of links created so far; it only grows and is compared against the global link
         * cap.
         */
        private int vinculosTecnicosRetenidos;

        private Acumulador(Collection<EntidadAnalitica> abonadosSeleccionados) {
            // Prefilling every type means porTipo.get never returns null in incorporarValor or
            // construir.
            for (TipoIdentidadTecnicaUnificada tipo : TipoIdentidadTecnicaUnificada.values()) {
                porTipo.put(tipo, new LinkedHashMap<>());
            }
            indexarAbonados(abonadosSeleccionados);
        }

        /**
         * Processes one record; the order is IMEI, then IMSI, then IP, and the reference returned
         * by each step is passed to the next so one record yields at most one
         * ReferenciaRegistroAnalitico.
         */
        public void incorporar(RegistroAnaliticoUnificado registro) {
            if (registro == null) {
                return;
            }

            // IMEI needs 10 to 20 digits and IMSI 8 to 20; anything outside that range, or made
            // only of zeros, becomes an empty string.
            String imei = normalizarIdentificadorNumerico(registro.getImei(), 10, 20);
            String imsi = normalizarIdentificadorNumerico(registro.getImsi(), 8, 20);
            String ip = normalizarIp(registro.getIp());
            // Records with no valid technical value are skipped before any counting or entity
            // resolution.
            if (imei.isEmpty() && imsi.isEmpty() && ip.isEmpty()) {
                return;
            }

            registrosConDatoTecnico++;
            // May be null; the values are then still counted at value level, but no link or entity
            // tracking happens.
            EntidadResuelta entidad = resolverEntidad(registro);
            // Starts null; the first incorporarValor that needs evidence creates it and the later
            // calls reuse the same object.
            ReferenciaRegistroAnalitico ref = null;

            if (!imei.isEmpty()) {
                ref = incorporarValor(TipoIdentidadTecnicaUnificada.IMEI, imei, entidad, registro, ref);
            }
            if (!imsi.isEmpty()) {
                ref = incorporarValor(TipoIdentidadTecnicaUnificada.IMSI, imsi, entidad, registro, ref);
            }
            if (!ip.isEmpty()) {
                ref = incorporarValor(TipoIdentidadTecnicaUnificada.IP, ip, entidad, registro, ref);
            }
        }

        /**
         * Builds the result from the accumulated state; it also updates
         * analisisTecnicoAcotadoPorMemoria when it trims lists.
         */
        public ResultadoIdentidadTecnicaUnificada construir() {
            ResultadoIdentidadTecnicaUnificada salida = new ResultadoIdentidadTecnicaUnificada();
            salida.setRegistrosConDatoTecnico(registrosConDatoTecnico);
            // These are counts of retained distinct values, so values refused by the caps are not
            // included.
            salida.setImeiDistintos(porTipo.get(TipoIdentidadTecnicaUnificada.IMEI).size());
            salida.setImsiDistintos(porTipo.get(TipoIdentidadTecnicaUnificada.IMSI).size());
            salida.setIpRelevantes(porTipo.get(TipoIdentidadTecnicaUnificada.IP).size());
            salida.setAnalisisIpTruncado(analisisIpTruncado);
            salida.setAnalisisTecnicoAcotadoPorMemoria(analisisTecnicoAcotadoPorMemoria);

            List<ResultadoVinculoIdentidadTecnicaUnificada> vinculos = new ArrayList<>();
            List<ResultadoAgrupamientoIdentidadTecnicaUnificada> grupos = new ArrayList<>();
            List<ResultadoHallazgoIdentidadTecnicaUnificada> hallazgos = new ArrayList<>();
            long presentesEnAmbos = 0L;
            int correlativoGrupo = 1;
            int correlativoHallazgo = 1;

            // Types are visited in enum declaration order and values in first-seen order; group
            // and finding numbers are given here, before sorting, so an ID reflects this visiting
            // order rather than its final position.
            for (TipoIdentidadTecnicaUnificada tipo : TipoIdentidadTecnicaUnificada.values()) {
                for (AcValor valor : porTipo.get(tipo).values()) {
                    // A value seen both in call/SMS/GPRS records and in other sources gives one
                    // cross-repository finding, whether or not any entity is linked.
                    if (valor.enGeneral && valor.enOtras) {
                        presentesEnAmbos++;
                        hallazgos.add(construirCruceRepositorios(valor, correlativoHallazgo++));
                    }

                    // Two or more distinct linked entities produce a group and a shared finding;
                    // with one link there is no group, only its link entry.
                    if (valor.vinculos.size() >= 2) {
                        ResultadoAgrupamientoIdentidadTecnicaUnificada grupo =
                                construirAgrupamiento(valor, correlativoGrupo++);
                        grupos.add(grupo);
                        hallazgos.add(construirHallazgoCompartido(valor, grupo, correlativoHallazgo++));
                    }

                    for (AcVinculo vinculo : valor.vinculos.values()) {
                        // The first 20000 links in visiting order are kept; this cut happens
                        // before sorting, so it is not based on record counts.
                        if (vinculos.size() < MAX_VINCULOS_VISUALES) {
                            vinculos.add(vinculo.construir());
                        }
                    }
                }
            }

            // One entity can produce two findings here, one for several IMEIs and one for several
            // IMSIs.
            int variaciones = 0;
            for (AcEntidad entidad : porEntidad.values()) {
                Set<String> imeis = entidad.valores.get(TipoIdentidadTecnicaUnificada.IMEI);
                if (imeis != null && imeis.size() >= 2) {
                    hallazgos.add(construirVariacion(entidad, TipoIdentidadTecnicaUnificada.IMEI, imeis, correlativoHallazgo++));
                    variaciones++;
                }
                Set<String> imsis = entidad.valores.get(TipoIdentidadTecnicaUnificada.IMSI);
                if (imsis != null && imsis.size() >= 2) {
                    hallazgos.add(construirVariacion(entidad, TipoIdentidadTecnicaUnificada.IMSI, imsis, correlativoHallazgo++));
                    variaciones++;
                }
            }

            // Links are ordered by record count descending, then type name, then visible entity
            // ignoring case.
            vinculos.sort(Comparator.comparingLong(ResultadoVinculoIdentidadTecnicaUnificada::getRegistros)
                    .reversed()
                    .thenComparing(v -> v.getTipo().name())
                    .thenComparing(ResultadoVinculoIdentidadTecnicaUnificada::getEntidadVisible,
                            String.CASE_INSENSITIVE_ORDER));
            // Groups are ordered by entity count descending, then record count descending, then
            // technical value ignoring case, so trimming below keeps the largest groups.
            grupos.sort(Comparator.comparingInt((ResultadoAgrupamientoIdentidadTecnicaUnificada g) -> g.getEntidades().size())
                    .reversed()
                    .thenComparing(Comparator.comparingLong(ResultadoAgrupamientoIdentidadTecnicaUnificada::getRegistros)
                            .reversed())
                    .thenComparing(ResultadoAgrupamientoIdentidadTecnicaUnificada::getValorTecnico,
                            String.CASE_INSENSITIVE_ORDER));
            // Findings are ordered by finding type name, then entity text ignoring case; their TEC
            // ids keep the numbers given above, so after sorting they are not sequential.
            hallazgos.sort(Comparator.comparing((ResultadoHallazgoIdentidadTecnicaUnificada h) -> h.getTipo().name())
                    .thenComparing(ResultadoHallazgoIdentidadTecnicaUnificada::getEntidades,
                            String.CASE_INSENSITIVE_ORDER));

            // Trimming after sorting keeps the top entries; for example, 20500 groups leave the
            // first 20000 and raise the memory flag.
            if (grupos.size() > MAX_VINCULOS_VISUALES) {
                grupos = new ArrayList<>(grupos.subList(0, MAX_VINCULOS_VISUALES));
                analisisTecnicoAcotadoPorMemoria = true;
            }
            if (hallazgos.size() > MAX_VINCULOS_VISUALES) {
                hallazgos = new ArrayList<>(hallazgos.subList(0, MAX_VINCULOS_VISUALES));
                analisisTecnicoAcotadoPorMemoria = true;
            }
            // Set again because the trimming just above may have raised the flag after it was
            // first copied.
            salida.setAnalisisTecnicoAcotadoPorMemoria(analisisTecnicoAcotadoPorMemoria);

            salida.setVinculos(vinculos);
            // Compares all retained links with the visible list; for example, 25000 retained
            // against 20000 visible gives true, while links refused by caps are never counted
            // here.
            salida.setVinculosVisualesTruncados(contarVinculosTotales() > vinculos.size());
            salida.setAgrupamientos(grupos);
            salida.setHallazgos(hallazgos);
            salida.setValoresPresentesEnAmbosRepositorios(presentesEnAmbos);
            // Reports the size of the trimmed list, not how many groups were found.
            salida.setAgrupamientosCompartidos(grupos.size());
            salida.setVariacionesEquipoSim(variaciones);
            return salida;
        }

        /**
         * Adds one record to one technical value, and to its link and entity when caps allow; it
         * returns the reference to be shared with the next value of the same record.
         */
        private ReferenciaRegistroAnalitico incorporarValor(TipoIdentidadTecnicaUnificada tipo,
                                                            String valor,
                                                            EntidadResuelta entidad,
                                                            RegistroAnaliticoUnificado registro,
                                                            ReferenciaRegistroAnalitico refCompartida) {
            LinkedHashMap<String, AcValor> mapa = porTipo.get(tipo);
            AcValor acValor = mapa.get(valor);
            if (acValor == null) {
                // A new value beyond the per-type cap is dropped entirely for this record, and the
                // incoming reference is returned unchanged so the later values can still use it.
                int limiteValores = limiteValores(tipo);
                if (mapa.size() >= limiteValores) {
                    analisisTecnicoAcotadoPorMemoria = true;
                    if (tipo == TipoIdentidadTecnicaUnificada.IP) {
                        analisisIpTruncado = true;
                    }
                    return refCompartida;
                }
                acValor = new AcValor(tipo, valor);
                mapa.put(valor, acValor);
            }

            AcVinculo vinculo = null;
            AcEntidad acEntidad = null;
            boolean limiteVinculoAlcanzado = false;
            boolean limiteEntidadAlcanzado = false;
            // With no resolved entity or an empty key, only the value-level counters and evidence
            // are updated.
            if (entidad != null && !entidad.clave.isEmpty()) {
                vinculo = acValor.vinculos.get(entidad.clave);
                if (vinculo == null) {
                    int limitePorValor = tipo == TipoIdentidadTecnicaUnificada.IP
                            ? MAX_VINCULOS_POR_IP
                            : MAX_VINCULOS_POR_VALOR_FUERTE;
                    // Both the per-value cap and the global link cap must have room; existing
                    // links keep receiving records after either cap is reached.
                    if (acValor.vinculos.size() < limitePorValor
                            && vinculosTecnicosRetenidos < MAX_VINCULOS_TECNICOS_EN_MEMORIA) {
                        vinculo = new AcVinculo(tipo, valor, entidad.clave, entidad.visible);
                        acValor.vinculos.put(entidad.clave, vinculo);
                        vinculosTecnicosRetenidos++;
                    } else {
                        analisisTecnicoAcotadoPorMemoria = true;
                        if (tipo == TipoIdentidadTecnicaUnificada.IP) {
                            analisisIpTruncado = true;
                        }
                        // Marks that this entity is not linked to this value, which also keeps the
                        // value out of the entity's variation tracking below.
                        limiteVinculoAlcanzado = true;
                    }
                }

                // Las variaciones por entidad solo se siguen para IMEI e IMSI
                if (!limiteVinculoAlcanzado && tipo != TipoIdentidadTecnicaUnificada.IP) {
                    acEntidad = porEntidad.get(entidad.clave);
                    if (acEntidad == null) {
                        // Once the entity cap is full, new entities are not tracked, but entities
                        // already present keep collecting values.
                        if (porEntidad.size() >= MAX_ENTIDADES_TECNICAS_EN_MEMORIA) {
                            analisisTecnicoAcotadoPorMemoria = true;
                            limiteEntidadAlcanzado = true;
                        } else {
                            acEntidad = new AcEntidad(entidad.clave, entidad.visible);
                            porEntidad.put(entidad.clave, acEntidad);
                        }
                    }
                }
            }

            // La referencia se crea una sola vez por registro y solo si algún acumulador aún admite evidencias
            boolean necesitaEvidencia = acValor.evidencias.size() < MAX_EVIDENCIAS_POR_RESULTADO;
            // For example, if the value already holds eight references but this link holds three,
            // a reference is still built so the link can store it.
            if (!limiteVinculoAlcanzado && vinculo != null
                    && vinculo.evidencias.size() < MAX_EVIDENCIAS_POR_RESULTADO) {
                necesitaEvidencia = true;
            }
            if (!limiteVinculoAlcanzado
                    && !limiteEntidadAlcanzado
                    && acEntidad != null
                    && acEntidad.evidencias.size() < MAX_EVIDENCIAS_POR_RESULTADO) {
                necesitaEvidencia = true;
            }
            // Reuses the reference made for an earlier value of the same record, so the
            // accumulators share one object per record.
            ReferenciaRegistroAnalitico ref = refCompartida;
            if (necesitaEvidencia && ref == null) {
                ref = ReferenciaRegistroAnalitico.desde(registro);
            }

            // The value always counts the record, even when the link or entity caps were reached;
            // a null reference is ignored by agregarEvidencia.
            acValor.incorporar(registro, ref);
            if (!limiteVinculoAlcanzado && entidad != null && !entidad.clave.isEmpty()) {
                if (vinculo != null) {
                    vinculo.incorporar(registro, ref);
                }
                if (limiteEntidadAlcanzado) {
                    return ref;
                }
                if (acEntidad != null) {
                    acEntidad.incorporar(tipo, valor, registro, ref);
                }
            }
            return ref;
        }

        /**
         * Any type other than IMEI or IMSI gets the IP cap.
         */
        private int limiteValores(TipoIdentidadTecnicaUnificada tipo) {
            if (tipo == TipoIdentidadTecnicaUnificada.IMEI) {
                return MAX_IMEI_UNICOS_EN_MEMORIA;
            }
            if (tipo == TipoIdentidadTecnicaUnificada.IMSI) {
                return MAX_IMSI_UNICOS_EN_MEMORIA;
            }
            return MAX_IP_UNICAS_EN_MEMORIA;
        }

        /**
         * Returns the retained link count, which equals the number of AcVinculo objects across all
         * values.
         */
        private long contarVinculosTotales() {
            return vinculosTecnicosRetenidos;
        }

        /**
         * Entities come from the value's links, sorted ignoring case; evidence comes from the
         * value-level list, not from the links.
         */
        private ResultadoAgrupamientoIdentidadTecnicaUnificada construirAgrupamiento(AcValor valor, int correlativo) {
            ResultadoAgrupamientoIdentidadTecnicaUnificada r = new ResultadoAgrupamientoIdentidadTecnicaUnificada();
            // Produces ids such as TEC-GRP-0001; numbers above 9999 simply get wider.
            r.setId(String.format(Locale.ROOT, "TEC-GRP-%04d", correlativo));
            r.setTipo(valor.tipo);
            r.setValorTecnico(valor.valor);
            r.setRegistros(valor.registros);
            r.setObservadoEnGeneral(valor.enGeneral);
            r.setObservadoEnOtrasFuentes(valor.enOtras);
            r.setPrimera(valor.primera);
            r.setUltima(valor.ultima);
            List<String> entidades = new ArrayList<>();
            for (AcVinculo v : valor.vinculos.values()) {
                entidades.add(v.entidadVisible);
            }
            entidades.sort(String.CASE_INSENSITIVE_ORDER);
            r.setEntidades(entidades);
            for (ReferenciaRegistroAnalitico ref : valor.evidencias) {
                r.agregarEvidencia(ref, MAX_EVIDENCIAS_POR_RESULTADO);
            }
            return r;
        }

        /**
         * The entity text comes from the group, so it matches the sorted entity list already built
         * for that value.
         */
        private ResultadoHallazgoIdentidadTecnicaUnificada construirHallazgoCompartido(
                AcValor valor,
                ResultadoAgrupamientoIdentidadTecnicaUnificada grupo,
                int correlativo) {
            ResultadoHallazgoIdentidadTecnicaUnificada h =
                    nuevoHallazgo(correlativo, tipoCompartido(valor.tipo));
            h.setEntidades(grupo.getEntidadesVisible());
            h.setPrimera(valor.primera);
            h.setUltima(valor.ultima);
            // Criteria read as the type text, the value, the entity count and the record count,
            // separated by middle dots.
            h.setCriterios(valor.tipo.getTextoVisible() + " " + valor.valor
                    + " · " + grupo.getEntidades().size() + " entidad(es)"
                    + " · " + valor.registros + " registro(s)");

            // Each technical type gets its own fixed description; the IP wording presents the
            // match as a weak technical coincidence.
            if (valor.tipo == TipoIdentidadTecnicaUnificada.IP) {
                h.setDescripcion("La misma IP aparece asociada a más de una entidad. "
                        + "Se informa como coincidencia técnica débil: una IP puede ser dinámica, "
                        + "compartida o corresponder a CGNAT y no identifica por sí sola a una persona o equipo.");
            } else if (valor.tipo == TipoIdentidadTecnicaUnificada.IMEI) {
                h.setDescripcion("El mismo IMEI fue observado asociado a más de una numeración. "
                        + "El hallazgo puede ser compatible con reutilización de equipo o rotación de SIM, "
                        + "pero BELDELOR conserva la descripción técnica sin atribuir identidad personal.");
            } else {
                h.setDescripcion("El mismo IMSI fue observado asociado a más de una numeración. "
                        + "Se conserva como asociación técnica para revisión sin asumir por sí sola "
                        + "la causa del cambio o reutilización.");
            }
            copiarEvidencias(valor.evidencias, h);
            return h;
        }

        /**
         * Used for values present in both repositories; entities come from the value's links.
         */
        private ResultadoHallazgoIdentidadTecnicaUnificada construirCruceRepositorios(AcValor valor, int correlativo) {
            ResultadoHallazgoIdentidadTecnicaUnificada h = nuevoHallazgo(
                    correlativo,
                    TipoHallazgoIdentidadTecnicaUnificada.CRUCE_TECNICO_ENTRE_REPOSITORIOS);
            List<String> entidades = new ArrayList<>();
            for (AcVinculo v : valor.vinculos.values()) {
                entidades.add(v.entidadVisible);
            }
            entidades.sort(String.CASE_INSENSITIVE_ORDER);
            // When no entity is linked, the type text and the value stand in for the entity list.
            h.setEntidades(entidades.isEmpty() ? valor.tipo.getTextoVisible() + " " + valor.valor
                    : String.join(", ", entidades));
            h.setPrimera(valor.primera);
            h.setUltima(valor.ultima);
            h.setDescripcion("El mismo " + valor.tipo.getTextoVisible()
                    + " aparece en LLAMADAS/SMS/GPRS y en OTRAS FUENTES. "
                    + "El cruce enlaza evidencia de repositorios distintos sin mezclar físicamente sus tablas.");
            h.setCriterios(valor.tipo.getTextoVisible() + " " + valor.valor
                    + " · " + valor.registros + " registro(s)");
            copiarEvidencias(valor.evidencias, h);
            return h;
        }

        /**
         * First and last dates come from the entity's whole span over all its IMEI and IMSI
         * records, not only the type being reported.
         */
        private ResultadoHallazgoIdentidadTecnicaUnificada construirVariacion(
                AcEntidad entidad,
                TipoIdentidadTecnicaUnificada tipo,
                Set<String> valores,
                int correlativo) {
            TipoHallazgoIdentidadTecnicaUnificada tipoHallazgo = tipo == TipoIdentidadTecnicaUnificada.IMEI
                    ? TipoHallazgoIdentidadTecnicaUnificada.CAMBIO_IMEI
                    : TipoHallazgoIdentidadTecnicaUnificada.CAMBIO_IMSI;
            ResultadoHallazgoIdentidadTecnicaUnificada h = nuevoHallazgo(correlativo, tipoHallazgo);
            h.setEntidades(entidad.visible);
            h.setPrimera(entidad.primera);
            h.setUltima(entidad.ultima);
            // Lists at most eight values; for example, ten distinct IMEIs give eight joined values
            // followed by a marker with the remaining count of two.
            h.setCriterios(valores.size() + " " + tipo.getTextoVisible()
                    + " distinto(s): " + resumirValores(valores, 8));
            h.setDescripcion(tipo == TipoIdentidadTecnicaUnificada.IMEI
                    ? "La misma entidad numérica fue observada con más de un IMEI. Se informa como variación de equipo observada; no se presume la causa del cambio."
                    : "La misma entidad numérica fue observada con más de un IMSI. Se informa como variación técnica de SIM/IMSI; no se presume la causa del cambio.");
            copiarEvidencias(entidad.evidencias, h);
            return h;
        }

        /**
         * All finding kinds share the TEC counter, giving ids such as TEC-0007.
         */
        private ResultadoHallazgoIdentidadTecnicaUnificada nuevoHallazgo(
                int correlativo,
                TipoHallazgoIdentidadTecnicaUnificada tipo) {
            ResultadoHallazgoIdentidadTecnicaUnificada h = new ResultadoHallazgoIdentidadTecnicaUnificada();
            h.setId(String.format(Locale.ROOT, "TEC-%04d", correlativo));
            h.setTipo(tipo);
            return h;
        }

        /**
         * Any type other than IMSI or IP maps to the IMEI shared finding.
         */
        private TipoHallazgoIdentidadTecnicaUnificada tipoCompartido(TipoIdentidadTecnicaUnificada tipo) {
            switch (tipo) {
                case IMSI: return TipoHallazgoIdentidadTecnicaUnificada.IMSI_COMPARTIDO;
                case IP: return TipoHallazgoIdentidadTecnicaUnificada.IP_COMPARTIDA;
                default: return TipoHallazgoIdentidadTecnicaUnificada.IMEI_COMPARTIDO;
            }
        }

        /**
         * Copies each reference into the finding, which receives the same evidence limit.
         */
        private void copiarEvidencias(Collection<ReferenciaRegistroAnalitico> refs,
                                      ResultadoHallazgoIdentidadTecnicaUnificada destino) {
            if (refs == null || destino == null) {
                return;
            }
            for (ReferenciaRegistroAnalitico ref : refs) {
                destino.agregarEvidencia(ref, MAX_EVIDENCIAS_POR_RESULTADO);
            }
        }

        /**
         * Call/SMS/GPRS records use the declared technical number, then a single related
         * subscriber; every other source uses the normalized origin, then number A.
         */
        private EntidadResuelta resolverEntidad(RegistroAnaliticoUnificado registro) {
            if (registro.getOrigenDatos() == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS) {
                final String declarado = limpiar(registro.getNumeroIdentidadTecnica());
                EntidadResuelta porNumero = resolverPorNumero(declarado);
                if (porNumero != null) {
                    return porNumero;
                }
                // Sin número declarado, se usa el abonado relacionado solo si es único
                if (registro.getIdsAbonadosRelacionados().size() == 1) {
                    Long id = registro.getIdsAbonadosRelacionados().iterator().next();
                    EntidadConocida conocida = abonadoPorId.get(id);
                    if (conocida != null) {
                        return new EntidadResuelta(conocida.claveCanonica, conocida.visible);
                    }
                }
                // Reached when there is no usable number and the record has zero or several
                // related ids, or the one id is not among the selected subscribers.
                return null;
            }

            // Number A is consulted only when the normalized origin is blank.
            String principal = limpiar(registro.getOrigenNormalizado());
            if (principal.isEmpty()) {
                principal = limpiar(registro.getNumeroA());
            }
            return resolverPorNumero(principal);
        }

        /**
         * The key is the normalized, upper-cased number; a key known from the selection maps to
         * its canonical subscriber key, so different numbers of one subscriber share one entity.
         */
        private EntidadResuelta resolverPorNumero(String numero) {
            String visible = limpiar(numero);
            String clave = normalizarNumero(visible);
            if (clave.isEmpty()) {
                return null;
            }
            EntidadConocida conocida = abonadoPorClave.get(clave);
            if (conocida != null) {
                return new EntidadResuelta(conocida.claveCanonica, conocida.visible);
            }
            // An unknown number becomes its own entity; the visible text falls back to the key
            // when the trimmed input is empty.
            return new EntidadResuelta(clave, visible.isEmpty() ? clave : visible);
        }

        /**
         * Indexes each selected subscriber by id and by every number form it carries: main number,
         * persisted keys and numbers per key; on duplicate keys the subscriber processed later
         * wins, since put replaces.
         */
        private void indexarAbonados(Collection<EntidadAnalitica> entidades) {
            if (entidades == null) {
                return;
            }
            for (EntidadAnalitica entidad : entidades) {
                // Ids of zero or below are skipped, so such subscribers can never be resolved.
                if (entidad == null || entidad.getIdAbonado() <= 0L) {
                    continue;
                }
                // The canonical key, ABONADO: plus the id, is shared by every number of this
                // subscriber.
                String canonica = "ABONADO:" + entidad.getIdAbonado();
                EntidadConocida conocida = new EntidadConocida(canonica, entidad.getEtiquetaVisible());
                abonadoPorId.put(entidad.getIdAbonado(), conocida);
                registrarClaveAbonado(conocida, entidad.getNumeroPrincipal());
                for (String clavePersistida : entidad.getClavesNumericas()) {
                    // Persisted keys are only trimmed and upper-cased, not passed through the
                    // number normalizer.
                    String clave = normalizarClavePersistida(clavePersistida);
                    if (!clave.isEmpty()) {
                        abonadoPorClave.put(clave, conocida);
                    }
                }
                for (String numero : entidad.getNumerosPorClave().values()) {
                    registrarClaveAbonado(conocida, numero);
                }
            }
        }

        /**
         * Blank or unnormalizable numbers are ignored, so an empty key never enters the index.
         */
        private void registrarClaveAbonado(EntidadConocida conocida, String numero) {
            String clave = normalizarNumero(numero);
            if (!clave.isEmpty()) {
                abonadoPorClave.put(clave, conocida);
            }
        }
    }

    /**
     * Totals for one technical value across all records, plus its per-entity links keyed by entity
     * key in first-seen order.
     */
    private final class AcValor {
        private final TipoIdentidadTecnicaUnificada tipo;
        private final String valor;
        private long registros;
        private boolean enGeneral;
        private boolean enOtras;
        private LocalDateTime primera;
        private LocalDateTime ultima;
        private final LinkedHashMap<String, AcVinculo> vinculos = new LinkedHashMap<>();
        private final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<>();

        private AcValor(TipoIdentidadTecnicaUnificada tipo, String valor) {
            this.tipo = tipo;
            this.valor = valor;
        }

        /**
         * Any origin other than OTRAS_FUENTES, including null, marks the value as seen in the
         * general repository.
         */
        private void incorporar(RegistroAnaliticoUnificado r, ReferenciaRegistroAnalitico ref) {
            registros++;
            if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                enOtras = true;
            } else {
                enGeneral = true;
            }
            LocalDateTime momento = r.getMomentoTemporal();
            primera = minimo(primera, momento);
            ultima = maximo(ultima, momento);
            agregarEvidencia(evidencias, ref);
        }
    }

    /**
     * Totals for one value paired with one entity; the same record shape is counted as in AcValor,
     * with source ids added.
     */
    private final class AcVinculo {
        private final TipoIdentidadTecnicaUnificada tipo;
        private final String valor;
        private final String claveEntidad;
        private final String entidadVisible;
        private long registros;
        private boolean enGeneral;
        private boolean enOtras;
        private LocalDateTime primera;
        private LocalDateTime ultima;
        private final LinkedHashSet<Long> idsFuentes = new LinkedHashSet<>();
        private final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<>();

        private AcVinculo(TipoIdentidadTecnicaUnificada tipo, String valor, String claveEntidad, String entidadVisible) {
            this.tipo = tipo;
            this.valor = valor;
            this.claveEntidad = claveEntidad;
            this.entidadVisible = entidadVisible;
        }

        private void incorporar(RegistroAnaliticoUnificado r, ReferenciaRegistroAnalitico ref) {
            registros++;
            if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                enOtras = true;
                // Source ids are collected only from other-source records; the set drops repeats
                // and keeps first-seen order.
                if (r.getIdFuenteOtra() != null) {
                    idsFuentes.add(r.getIdFuenteOtra());
                }
            } else {
                enGeneral = true;
            }
            LocalDateTime momento = r.getMomentoTemporal();
            primera = minimo(primera, momento);
            ultima = maximo(ultima, momento);
            agregarEvidencia(evidencias, ref);
        }

        /**
         * Builds the visible link entry, passing each source id and each stored reference into the
         * result.
         */
        private ResultadoVinculoIdentidadTecnicaUnificada construir() {
            ResultadoVinculoIdentidadTecnicaUnificada r = new ResultadoVinculoIdentidadTecnicaUnificada();
            r.setTipo(tipo);
            r.setValorTecnico(valor);
            r.setClaveEntidad(claveEntidad);
            r.setEntidadVisible(entidadVisible);
            r.setRegistros(registros);
            r.setObservadoEnGeneral(enGeneral);
            r.setObservadoEnOtrasFuentes(enOtras);
            r.setPrimera(primera);
            r.setUltima(ultima);
            for (Long id : idsFuentes) {
                r.agregarIdFuenteOtra(id);
            }
            for (ReferenciaRegistroAnalitico ref : evidencias) {
                r.agregarEvidencia(ref, MAX_EVIDENCIAS_POR_RESULTADO);
            }
            return r;
        }
    }

    /**
     * Tracks, per entity, the distinct IMEI and IMSI values it was linked to, with its overall
     * time span and evidence.
     */
    private final class AcEntidad {
        private final String clave;
        private final String visible;
        private LocalDateTime primera;
        private LocalDateTime ultima;
        private final EnumMap<TipoIdentidadTecnicaUnificada, LinkedHashSet<String>> valores =
                new EnumMap<>(TipoIdentidadTecnicaUnificada.class);
        private final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<>();

        private AcEntidad(String clave, String visible) {
            this.clave = clave;
            this.visible = visible;
        }

        private void incorporar(TipoIdentidadTecnicaUnificada tipo,
                                String valor,
                                RegistroAnaliticoUnificado r,
                                ReferenciaRegistroAnalitico ref) {
            // The set drops repeated values, so two or more entries mean genuinely different
            // identifiers.
            valores.computeIfAbsent(tipo, t -> new LinkedHashSet<>()).add(valor);
            LocalDateTime momento = r.getMomentoTemporal();
            primera = minimo(primera, momento);
            ultima = maximo(ultima, momento);
            agregarEvidencia(evidencias, ref);
        }
    }

    /**
     * Holds a selected subscriber's canonical key and trimmed label; a null label becomes empty.
     */
    private static final class EntidadConocida {
        private final String claveCanonica;
        private final String visible;
        private EntidadConocida(String claveCanonica, String visible) {
            this.claveCanonica = claveCanonica;
            this.visible = visible == null ? "" : visible.trim();
        }
    }

    /**
     * The key and label are trimmed, with null turned into empty; an empty key means the record is
     * not linked to any entity.
     */
    private static final class EntidadResuelta {
        private final String clave;
        private final String visible;
        private EntidadResuelta(String clave, String visible) {
            this.clave = clave == null ? "" : clave.trim();
            this.visible = visible == null ? "" : visible.trim();
        }
    }

    /**
     * Adds a reference unless it is null, the list already holds eight, or an existing reference
     * has the same traceability key; references with a blank key are never treated as duplicates.
     */
    private void agregarEvidencia(List<ReferenciaRegistroAnalitico> lista,
                                  ReferenciaRegistroAnalitico ref) {
        if (lista == null || ref == null || lista.size() >= MAX_EVIDENCIAS_POR_RESULTADO) {
            return;
        }
        String clave = limpiar(ref.getClaveTrazabilidad());
        for (ReferenciaRegistroAnalitico existente : lista) {
            if (!clave.isEmpty() && clave.equals(existente.getClaveTrazabilidad())) {
                return;
            }
        }
        lista.add(ref);
    }

    /**
     * Runs the normalizer, then trims and upper-cases, so raw numbers and persisted keys compare
     * in the same form.
     */
    private String normalizarNumero(String valor) {
        return normalizarClavePersistida(normalizadorNumero.normalizar(valor));
    }

    private String normalizarClavePersistida(String valor) {
        return limpiar(valor).toUpperCase(Locale.ROOT);
    }

    /**
     * Keeps only the extracted digits; for example, a ten-digit IMSI made of zeros passes the
     * length check but returns empty.
     */
    private String normalizarIdentificadorNumerico(String valor, int minimo, int maximo) {
        String digitos = normalizadorNumero.extraerDigitos(valor);
        if (digitos.length() < minimo || digitos.length() > maximo) {
            return "";
        }
        // Un identificador formado solo por ceros se descarta
        boolean algunoNoCero = false;
        for (int i = 0; i < digitos.length(); i++) {
            if (digitos.charAt(i) != '0') {
                algunoNoCero = true;
                break;
            }
        }
        return algunoNoCero ? digitos : "";
    }

    /**
     * Lower-cases, strips brackets and an IPv4 port, drops placeholder values, then accepts a
     * valid dotted IPv4 or a string of IPv6 characters; anything else becomes empty.
     */
    private String normalizarIp(String valor) {
        String ip = limpiar(valor).toLowerCase(Locale.ROOT);
        if (ip.isEmpty()) {
            return "";
        }
        // For example, [fe80::1]:443 becomes fe80::1, because the text after the closing bracket
        // is discarded.
        if (ip.startsWith("[") && ip.contains("]")) {
            ip = ip.substring(1, ip.indexOf(']')).trim();
        }

        // Quita el puerto de una IPv4 escrita como "a.b.c.d:puerto"
        int primerColon = ip.indexOf(':');
        int ultimoColon = ip.lastIndexOf(':');
        if (ip.indexOf('.') >= 0 && primerColon > 0 && primerColon == ultimoColon) {
            String puerto = ip.substring(primerColon + 1);
            if (soloDigitos(puerto)) {
                ip = ip.substring(0, primerColon);
            }
        }

        // Unspecified addresses and textual placeholders count as no IP.
        if ("0.0.0.0".equals(ip) || "::".equals(ip) || "::0".equals(ip)
                || "n/a".equals(ip) || "na".equals(ip) || "null".equals(ip)) {
            return "";
        }
        // Any text containing a dot takes the IPv4 path, so it is kept only when it has four
        // numeric parts.
        if (ip.indexOf('.') >= 0) {
            return ipv4Valida(ip) ? ip : "";
        }
        // Accepts text with a colon and only hex digits, colons, dots and percent signs; the
        // grouping of the parts is not checked.
        if (ip.indexOf(':') >= 0 && ip.matches("[0-9a-f:.%]+")) {
            return ip;
        }
        return "";
    }

    private boolean ipv4Valida(String ip) {
        // The negative limit keeps trailing empty parts, so 1.2.3. gives four parts with an empty
        // last one, which then fails the digit check.
        String[] partes = ip.split("\\.", -1);
        if (partes.length != 4) {
            return false;
        }
        for (String parte : partes) {
            if (!soloDigitos(parte) || parte.length() > 3) {
                return false;
            }
            try {
                int n = Integer.parseInt(parte);
                if (n < 0 || n > 255) {
                    return false;
                }
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null or empty text returns false, so an empty port or octet is rejected.
     */
    private boolean soloDigitos(String valor) {
        if (valor == null || valor.isEmpty()) {
            return false;
        }
        for (int i = 0; i < valor.length(); i++) {
            char c = valor.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins up to maximo values in iteration order and adds the remaining count; an empty or null
     * collection gives a dash.
     */
    private String resumirValores(Collection<String> valores, int maximo) {
        if (valores == null || valores.isEmpty()) {
            return "—";
        }
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String valor : valores) {
            if (n >= maximo) {
                break;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(valor);
            n++;
        }
        int restantes = valores.size() - n;
        if (restantes > 0) {
            sb.append(" … +").append(restantes);
        }
        return sb.toString();
    }

    /**
     * A null side yields the other argument, so the first non-null timestamp starts the range.
     */
    private LocalDateTime minimo(LocalDateTime a, LocalDateTime b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.isBefore(b) ? a : b;
    }

    /**
     * Same null handling as minimo, keeping the later of the two timestamps.
     */
    private LocalDateTime maximo(LocalDateTime a, LocalDateTime b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.isAfter(b) ? a : b;
    }

    /**
     * Null becomes empty, so callers can test isEmpty without a null check.
     */
    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
