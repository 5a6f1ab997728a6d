/*
 * Resolves each search term into subscriber ids, normalized number keys and IMEI/IMSI/IP values,
 * then streams the matching records once and folds each into every entity whose keys it touches.
 * ejecutar drives the pass: resolver builds the AcEntidad accumulators, construirIndices maps keys
 * back to them, incorporarRegistro dispatches records, completarViajes replays spatial
 * observations through one ViajeAc per entity, and construir produces results. Networks, pairwise
 * correlations and comparisons follow, and visual metrics and detail references are registered in
 * caches keyed by the returned result. The interrupt flag is checked between stages and inside
 * both streaming callbacks.
 */
package Servicios;

import DAO.AnalisisUnificadoDAO;
import DAO.ExploradorEntidad360DAO;

import Modelo.Analisis.AbonadoResueltoEntidad360;
import Modelo.Analisis.AsociacionTecnicaEntidad360;
import Modelo.Analisis.ConfiguracionAnalisisDirigido360;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.IntegridadUniversoAnalitico;
import Modelo.Analisis.ModoExploracionEntidad360;
import Modelo.Analisis.ObservacionEspacialUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoCaminoRedSocial360;
import Modelo.Analisis.ResultadoContactoEntidad360;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.ResultadoViajeEntidad360;
import Modelo.Analisis.SolicitudExploracionEntidad360;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.Analisis.TipoIdentificadorEntidad360;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;

/**
 * Motor de ANÁLISIS DIRIGIDO.
 *
 * Resuelve cada término buscado y reconstruye a su alrededor relaciones,
 * frecuencia, tiempo, localidades, itinerarios y soportes.
 */
public final class ServicioExploradorEntidad360 {

    /**
     * Cap on contacts per entity, used both by construir for the visible list and by
     * agregarReferenciasDetalle for detail references; both sort by the same total count over the
     * same insertion-ordered map, so the referenced contacts are the visible ones.
     */
    private static final int MAX_CONTACTOS_VISIBLES = 250;
    /**
     * Cap on trips kept per entity in ViajeAc.visibles; trips beyond it still raise the total and
     * set the truncation flag.
     */
    private static final int MAX_VIAJES_VISIBLES = 500;
    /**
     * Cap on distinct evidence references per contact in AcContacto; it is checked before a
     * reference is built, so a full contact stops creating them.
     */
    private static final int MAX_REFERENCIAS_CONTACTO = 64;
    /**
     * Cap on distinct references kept per technical value, for example per IMEI, in
     * AcEntidad.referenciasTecnicas.
     */
    private static final int MAX_REFERENCIAS_VALOR_TECNICO = 64;

    /**
     * Mean Earth radius in kilometres used by haversine; with it one degree of latitude at equal
     * longitude measures about 111.19 km.
     */
    private static final double RADIO_TIERRA_KM = 6371.0088;
    /**
     * Minimum great-circle distance between consecutive observations for ViajeAc to count a trip:
     * a 49.9 km leap is ignored, 50 km counts.
     */
    private static final double UMBRAL_VIAJE_KM = 50.0;
    /**
     * Six hours, 21600 s; a trip whose elapsed time exceeds this is marked as having an interval
     * without observations.
     */
    private static final long HUECO_SEGUNDOS = 6L * 3600L;

    /** Velocidad a partir de la cual el desplazamiento se marca para revisión. */
    private static final double VELOCIDAD_REVISAR_KMH = 1300.0;

    /**
     * Collaborators fixed at construction: dao serves term resolution and the record walk,
     * daoAnalisis only the spatial observations used for trips.
     */
    private final ExploradorEntidad360DAO dao;
    private final AnalisisUnificadoDAO daoAnalisis;
    private final NormalizadorNumeroAbonado normalizador;
    private final ServicioClasificacionRegistroAnalitico clasificador;
    private final ServicioRedSocialMultisalto360 servicioRedSocial;
    private final ServicioComparadorEntidades360 servicioComparador;

    /**
     * Default wiring that creates every collaborator by delegating to the package-private
     * constructor.
     */
    public ServicioExploradorEntidad360() {
        this(new ExploradorEntidad360DAO(), new AnalisisUnificadoDAO(), new NormalizadorNumeroAbonado(),
                new ServicioClasificacionRegistroAnalitico(), new ServicioRedSocialMultisalto360());
    }

    /**
     * Substitutes a default for any null collaborator, so a caller may inject only the ones it
     * needs; the entity comparator is always created here and cannot be injected.
     */
    ServicioExploradorEntidad360(ExploradorEntidad360DAO dao,
                                 AnalisisUnificadoDAO daoAnalisis,
                                 NormalizadorNumeroAbonado normalizador,
                                 ServicioClasificacionRegistroAnalitico clasificador,
                                 ServicioRedSocialMultisalto360 servicioRedSocial) {
        this.dao = dao == null ? new ExploradorEntidad360DAO() : dao;
        this.daoAnalisis = daoAnalisis == null ? new AnalisisUnificadoDAO() : daoAnalisis;
        this.normalizador = normalizador == null ? new NormalizadorNumeroAbonado() : normalizador;
        this.clasificador = clasificador == null ? new ServicioClasificacionRegistroAnalitico() : clasificador;
        this.servicioRedSocial = servicioRedSocial == null ? new ServicioRedSocialMultisalto360() : servicioRedSocial;
        this.servicioComparador = new ServicioComparadorEntidades360();
    }

    public ResultadoExploracionEntidad360 ejecutar(SolicitudExploracionEntidad360 solicitud) {
        if (solicitud == null) {
            throw new IllegalArgumentException("La solicitud del ANÁLISIS DIRIGIDO es obligatoria.");
        }
        solicitud.validar();

        // The configuration is taken from the cache for this request and validated before any
        // record is read, because the record filter and every accumulator depend on it.
        ConfiguracionAnalisisDirigido360 configuracion =
                CacheConfiguracionAnalisisDirigido360.obtenerSolicitud(solicitud);
        configuracion.validar();

        List<AcEntidad> acumuladores = resolver(solicitud);
        // Accumulators start with the complete configuration; it must be replaced here before the
        // walk, since AcEntidad.incorporar consults it to decide which families to accumulate.
        for (AcEntidad entidad : acumuladores) { entidad.configuracion = configuracion; }
        Indices indices = construirIndices(acumuladores);

        // Single-element array so the lambda can increment it; it counts records that reached at
        // least one entity, once per record, not once per entity.
        long[] recorridos = {0L};
        AcumuladorIntegridadAnaliticaUnificada integridad = new AcumuladorIntegridadAnaliticaUnificada();
        // The index key sets are passed as filters for the walk; incorporarRegistro still
        // re-matches every delivered record in memory against the same indices.
        boolean recorridoCompleto = dao.recorrerCoincidentes(
                solicitud.isIncluirGeneral(),
                solicitud.isIncluirOtrasFuentes(),
                solicitud.getIdsFuentesOtras(),
                solicitud.isIncluirTodasFuentesOtras(),
                indices.porAbonado.keySet(),
                indices.porClave.keySet(),
                indices.imei.keySet(),
                indices.imsi.keySet(),
                indices.ip.keySet(),
                registro -> {
                    // Returns false when the thread is interrupted; the check after the walk turns
                    // a false result or the interrupt flag into a CancellationException.
                    if (Thread.currentThread().isInterrupted()) { return false; }
                    // Classification comes first because the configuration accepts a record by its
                    // moment and analytic type; a rejected record returns true so the walk goes
                    // on.
                    registro.setTipoAnalitico(clasificador.clasificar(registro));
                    if (!configuracion.aceptaRegistro(
                            registro.getMomentoTemporal(), registro.getTipoAnalitico())) { return true; }
                    // Only records that reached some entity count toward recorridos and the
                    // integrity accumulator.
                    if (incorporarRegistro(registro, indices)) {
                        recorridos[0]++;
                        integridad.incorporar(registro);
                    }
                    return true;
                });
        if (!recorridoCompleto || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("El ANÁLISIS DIRIGIDO fue interrumpido antes de completar el recorrido.");
        }

        // Trips need a second pass over spatial observations and run only when the mobility family
        // is selected; otherwise every entity reports zero trips and no truncation.
        if (configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD)) {
            completarViajes(acumuladores, indices, solicitud, configuracion);
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("El ANÁLISIS DIRIGIDO fue interrumpido durante el análisis espacial.");
        }

        List<ResultadoEntidad360> perfiles = new ArrayList<>();
        // Profiles are built in term order, and the later stages iterate the same accumulator list
        // in the same order.
        for (AcEntidad entidad : acumuladores) { perfiles.add(entidad.construir()); }

        ResultadoExploracionEntidad360 salida = new ResultadoExploracionEntidad360();
        salida.setModo(solicitud.getModo());
        salida.setEntidades(perfiles);
        salida.setRegistrosRecorridos(recorridos[0]);
        IntegridadUniversoAnalitico integridadResultado = integridad.construir(true);
        salida.setIntegridadUniverso(integridadResultado);
        salida.setIncluirGeneral(solicitud.isIncluirGeneral());
        salida.setIncluirOtrasFuentes(solicitud.isIncluirOtrasFuentes());
        salida.setIncluirTodasFuentesOtras(solicitud.isIncluirTodasFuentesOtras());
        salida.setIdsFuentesOtras(solicitud.getIdsFuentesOtras());
        salida.setVentanaTemporalMinutos(solicitud.getVentanaTemporalMinutos());
        salida.setProfundidadRed(solicitud.getProfundidadRed());

        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("El ANÁLISIS DIRIGIDO fue interrumpido antes de construir la red.");
        }
        List<ResultadoRedSocialMultisalto360> redes = new ArrayList<>();
        List<Set<String>> gruposRaices = new ArrayList<>();
        List<Map<String, String>> etiquetasPorGrupo = new ArrayList<>();
        // In CONJUNTO mode every entity's keys form one root group, so one joint network is built;
        // in other modes each entity contributes its own group in list order, even an empty one.
        if (solicitud.getModo() == ModoExploracionEntidad360.CONJUNTO) {
            LinkedHashSet<String> raices = new LinkedHashSet<>();
            Map<String, String> etiquetas = new LinkedHashMap<>();
            for (AcEntidad entidad : acumuladores) {
                agregarRaices(entidad, raices, etiquetas);
            }
            if (!raices.isEmpty()) { gruposRaices.add(raices); etiquetasPorGrupo.add(etiquetas); }
        } else {
            for (AcEntidad entidad : acumuladores) {
                LinkedHashSet<String> raices = new LinkedHashSet<>();
                Map<String, String> etiquetas = new LinkedHashMap<>();
                agregarRaices(entidad, raices, etiquetas);
                gruposRaices.add(raices);
                etiquetasPorGrupo.add(etiquetas);
            }
        }
        // Networks are built only when relations or the multi-relational network are selected;
        // otherwise redes stays empty and correlations get no shortest paths.
        if (!gruposRaices.isEmpty() && (
                configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RELACIONES)
                || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RED_MULTIRRELACIONAL))) {
            redes.addAll(servicioRedSocial.construirVarias(gruposRaices, etiquetasPorGrupo,
                    solicitud.getProfundidadRed(), solicitud.isIncluirGeneral(),
                    solicitud.isIncluirOtrasFuentes(), solicitud.getIdsFuentesOtras(),
                    solicitud.isIncluirTodasFuentesOtras()));
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("El ANÁLISIS DIRIGIDO fue interrumpido durante la construcción de la red.");
        }
        salida.setRedes(redes);

        // Correlations are skipped when none of relations, contacts, technical identity or network
        // is selected; construirCorrelaciones also returns empty outside CONJUNTO or with fewer
        // than two entities.
        if (!configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RELACIONES)
                && !configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.CONTACTOS)
                && !configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.IDENTIDAD_TECNICA)
                && !configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RED_MULTIRRELACIONAL)) {
            salida.setCorrelacionesConjuntas(Collections.emptyList());
        } else {
            salida.setCorrelacionesConjuntas(construirCorrelaciones(acumuladores, redes, solicitud.getModo()));
        }

        if (solicitud.getModo() == ModoExploracionEntidad360.CONJUNTO && perfiles.size() >= 2
                && requiereComparador(configuracion)) {
            // Comparisons need CONJUNTO mode, two or more profiles and a family the comparator
            // uses; the first network, when present, is the joint one built from the single
            // CONJUNTO group.
            ResultadoRedSocialMultisalto360 redConjunta = redes.isEmpty() ? null : redes.get(0);
            salida.setComparaciones(servicioComparador.comparar(perfiles, redConjunta,
                    solicitud.getVentanaTemporalMinutos(), solicitud.isRadioEnKilometros(),
                    solicitud.getAperturaPorDefecto(),
                    solicitud.isIncluirGeneral(), solicitud.isIncluirOtrasFuentes(),
                    solicitud.getIdsFuentesOtras(), solicitud.isIncluirTodasFuentesOtras()));
        }
        // Métricas visuales precalculadas por entidad, asociadas al resultado.
        List<MetricasVisualesDirigidas360.Perfil> perfilesVisuales = new ArrayList<>();
        // Visual metrics and detail references are registered in caches keyed by salida rather
        // than set on it, so this must happen before salida is returned.
        for (AcEntidad acumulador : acumuladores) {
            perfilesVisuales.add(acumulador.construirMetricasVisuales());
        }
        CacheMetricasVisualesDirigidas360.registrar(salida,
                new MetricasVisualesDirigidas360(perfilesVisuales));

        // Referencias de contactos y valores técnicos para los detalles, asociadas al resultado.
        Map<String, List<ReferenciaRegistroAnalitico>> referenciasContactos = new LinkedHashMap<>();
        // Both maps are shared by all entities; their keys come from
        // ReferenciasResultadosDirigidos360 and include each entity's display name.
        Map<String, List<ReferenciaRegistroAnalitico>> referenciasTecnicas = new LinkedHashMap<>();
        for (AcEntidad acumulador : acumuladores) {
            acumulador.agregarReferenciasDetalle(referenciasContactos, referenciasTecnicas);
        }
        CacheReferenciasResultadosDirigidos360.registrar(salida,
                new ReferenciasResultadosDirigidos360(referenciasContactos, referenciasTecnicas));
        // The request's cached configuration moves to the result last, after every step that read
        // it.
        CacheConfiguracionAnalisisDirigido360.transferir(solicitud, salida);
        return salida;
    }

    // ============================================================================================
    // Resolución
    // ============================================================================================

    private List<AcEntidad> resolver(SolicitudExploracionEntidad360 solicitud) {
        // Each term becomes one AcEntidad in request order; repeated terms give separate entities.
        // Subscribers matched directly or through any of the entity's number keys supply ids,
        // normalized keys and the first non-empty display name, and technical associations supply
        // IMEI/IMSI/IP search values and their numbers. For example 'IMEI:X' skips number
        // presumption, keeps only IMEI associations and adds X as a searched IMEI even when no
        // association exists.
        List<AcEntidad> salida = new ArrayList<>();
        for (String terminoOriginal : solicitud.getTerminos()) {
            Termino t = Termino.parsear(terminoOriginal);
            AcEntidad ac = new AcEntidad(terminoOriginal, t.valor);
            // Empty when the forced type excludes numbers, so step 3 never presumes a number for
            // IMEI, IMSI or IP terms.
            String claveNumero = t.permiteNumero() ? normalizar(t.valor) : "";

            // 1) Abonados que coinciden con el término.
            List<AbonadoResueltoEntidad360> abonados = dao.buscarAbonados(t.valor, claveNumero);
            for (AbonadoResueltoEntidad360 a : abonados) {
                ac.abonados.put(a.getIdAbonado(), a);
                ac.clavesNumero.add(mayus(a.getClaveNormalizada()));
                if (ac.visible.isEmpty()) { ac.visible = a.getVisible(); }
                ac.tipos.add(TipoIdentificadorEntidad360.ABONADO);
            }

            // 2) Asociaciones técnicas (IMEI/IMSI/IP).
            List<AsociacionTecnicaEntidad360> tecnicas = t.permiteTecnica()
                    ? dao.buscarAsociacionesTecnicas(t.valor, solicitud.isIncluirGeneral(),
                    solicitud.isIncluirOtrasFuentes(), solicitud.getIdsFuentesOtras(),
                    solicitud.isIncluirTodasFuentesOtras())
                    : Collections.emptyList();
            for (AsociacionTecnicaEntidad360 asociacion : tecnicas) {
                // With a forced type only associations of that type count; an unprefixed term
                // accepts every type returned.
                if (!t.aceptaTipoTecnico(asociacion.getTipo())) { continue; }
                ac.tipos.add(asociacion.getTipo());
                ac.agregarTerminoTecnico(asociacion.getTipo(), t.valor);
                String k = normalizar(asociacion.getNumero());
                if (!k.isEmpty()) { ac.clavesNumero.add(k); }
            }
            if (t.tipoForzado == TipoIdentificadorEntidad360.IMEI
                    || t.tipoForzado == TipoIdentificadorEntidad360.IMSI
                    || t.tipoForzado == TipoIdentificadorEntidad360.IP) {
                ac.tipos.add(t.tipoForzado);
                ac.agregarTerminoTecnico(t.tipoForzado, t.valor);
            }

            // 3) Presumir número solo si pudo representar un abonado/MSISDN.
            if (t.permiteNumero() && !claveNumero.isEmpty()
                    && (abonados.size() > 0 || tecnicas.isEmpty()
                    || t.tipoForzado == TipoIdentificadorEntidad360.MSISDN)) {
                // A number key is presumed when subscribers were found, when no technical
                // association matched, or when MSISDN was forced; a bare value that matched only
                // technical associations is not treated as a phone number.
                ac.clavesNumero.add(claveNumero);
                ac.tipos.add(TipoIdentificadorEntidad360.MSISDN);
            }

            // 4) Agregar alias/abonados que coincidan con cualquiera de sus números.
            List<String> clavesSnapshot = new ArrayList<>(ac.clavesNumero);
            // Iterates a snapshot because the loop adds to clavesNumero; keys added here are not
            // searched again, so alias expansion goes one level deep.
            for (String k : clavesSnapshot) {
                List<AbonadoResueltoEntidad360> relacionados = dao.buscarAbonados(k, k);
                for (AbonadoResueltoEntidad360 a : relacionados) {
                    ac.abonados.put(a.getIdAbonado(), a);
                    ac.clavesNumero.add(mayus(a.getClaveNormalizada()));
                    ac.tipos.add(TipoIdentificadorEntidad360.ABONADO);
                    if (ac.visible.isEmpty()) { ac.visible = a.getVisible(); }
                }
            }
            // The display name falls back to the cleaned term value when no subscriber supplied
            // one.
            if (ac.visible.isEmpty()) { ac.visible = t.valor; }
            salida.add(ac);
        }
        return salida;
    }

    // ============================================================================================
    // Análisis en memoria
    // ============================================================================================

    private Indices construirIndices(List<AcEntidad> entidades) {
        // Inverts the entities' identifiers into five lookup maps; a key owned by several entities
        // lists all of them in entity order, which lets one record feed every entity it touches.
        Indices i = new Indices();
        for (AcEntidad a : entidades) {
            for (String k : a.clavesNumero) {
                i.porClave.computeIfAbsent(k, x -> new ArrayList<>()).add(a);
            }
            for (Long id : a.abonados.keySet()) {
                i.porAbonado.computeIfAbsent(id, x -> new ArrayList<>()).add(a);
            }
            indexarTecnica(i.imei, a.imeiBuscados, a);
            indexarTecnica(i.imsi, a.imsiBuscados, a);
            indexarTecnica(i.ip, a.ipBuscadas, a);
        }
        return i;
    }

    /**
     * Values are upper-cased when indexed, matching the upper-casing applied to record values in
     * incorporarRegistro and coincideTecnica.
     */
    private void indexarTecnica(Map<String, List<AcEntidad>> indice,
                                Set<String> valores, AcEntidad a) {
        for (String v : valores) {
            indice.computeIfAbsent(mayus(v), x -> new ArrayList<>()).add(a);
        }
    }

    /**
     * Collects every entity reachable from the record's A and B numbers (normalized form preferred
     * over raw), related subscriber ids and technical values; the linked set delivers the record
     * once to an entity matched several ways. Each entity then receives flags telling which side
     * or identifier matched it, which decide contacts and geography. Returns false with no effect
     * when nothing matches.
     */
    private boolean incorporarRegistro(RegistroAnaliticoUnificado r, Indices idx) {
        String a = normalizar(preferir(r.getOrigenNormalizado(), r.getNumeroA()));
        String b = normalizar(preferir(r.getDestinoNormalizado(), r.getNumeroB()));

        LinkedHashSet<AcEntidad> destinos = new LinkedHashSet<>();
        agregar(destinos, idx.porClave.get(a));
        agregar(destinos, idx.porClave.get(b));
        for (Long id : r.getIdsAbonadosRelacionados()) { agregar(destinos, idx.porAbonado.get(id)); }
        agregar(destinos, idx.imei.get(mayus(r.getImei())));
        agregar(destinos, idx.imsi.get(mayus(r.getImsi())));
        agregar(destinos, idx.ip.get(mayus(r.getIp())));
        if (destinos.isEmpty()) { return false; }

        for (AcEntidad destino : destinos) {
            boolean coincideA = destino.clavesNumero.contains(a);
            boolean coincideB = destino.clavesNumero.contains(b);
            boolean coincideAbonado = contieneAlguno(r.getIdsAbonadosRelacionados(),
                    destino.abonados.keySet());
            boolean coincideTecnica = destino.coincideTecnica(r);
            destino.incorporar(r, coincideA, coincideB, coincideAbonado, coincideTecnica, a, b);
        }
        return true;
    }

    /**
     * Replays spatial observations for every resolved subscriber id into one ViajeAc per entity,
     * then copies each accumulator's total, truncation flag and visible trips into its entity.
     * Other-source observations are matched by their normalized origin number, the rest by
     * subscriber id. With no subscriber ids the general flag passed is false, so trips can only
     * come from other-source observations.
     */
    private void completarViajes(List<AcEntidad> entidades, Indices idx,
                                 SolicitudExploracionEntidad360 solicitud,
                                 ConfiguracionAnalisisDirigido360 configuracion) {
        if (entidades.isEmpty() || solicitud == null) { return; }
        LinkedHashSet<Long> idsAbonados = new LinkedHashSet<>();
        for (AcEntidad a : entidades) { idsAbonados.addAll(a.abonados.keySet()); }

        Map<AcEntidad, ViajeAc> viajes = new HashMap<>();
        for (AcEntidad a : entidades) { viajes.put(a, new ViajeAc()); }

        daoAnalisis.recorrerObservacionesEspaciales(idsAbonados,
                solicitud.isIncluirGeneral() && !idsAbonados.isEmpty(),
                solicitud.getIdsFuentesOtras(),
                solicitud.isIncluirOtrasFuentes(), solicitud.isIncluirTodasFuentesOtras(),
                o -> {
                    if (Thread.currentThread().isInterrupted()) { return false; }
                    // Observations are filtered by moment here; the type restriction is applied
                    // per entity below.
                    if (configuracion != null && !configuracion.aceptaMomento(o.getMomento())) {
                        return true;
                    }
                    LinkedHashSet<AcEntidad> matches = new LinkedHashSet<>();
                    if (o.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                        String k = normalizar(preferir(o.getOrigenNormalizado(), o.getNumeroA()));
                        agregar(matches, idx.porClave.get(k));
                    } else if (o.getIdAbonado() != null) {
                        agregar(matches, idx.porAbonado.get(o.getIdAbonado()));
                    }
                    for (AcEntidad a : matches) {
                        // With a type restriction, an observation counts for an entity only if its
                        // key matches a record that entity accepted in the main walk; see
                        // referenciasMovilidadAceptadas.
                        if (configuracion != null && !configuracion.incluyeTodosLosTipos()
                                && !a.aceptaObservacionMovilidad(o)) { continue; }
                        viajes.get(a).incorporar(o);
                    }
                    return true;
                });

        for (AcEntidad a : entidades) {
            ViajeAc v = viajes.get(a);
            a.viajesTotales = v.total;
            a.viajesTruncados = v.truncado;
            a.viajes.addAll(v.visibles);
        }
    }

    private boolean requiereComparador(ConfiguracionAnalisisDirigido360 configuracion) {
        // A null configuration counts as selecting every family.
        if (configuracion == null) { return true; }
        return configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RELACIONES)
                || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_TEMPORALES)
                || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIALES)
                || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES)
                || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD)
                || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.IDENTIDAD_TECNICA)
                || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RED_MULTIRRELACIONAL);
    }

    /**
     * For each unordered pair (n entities give n(n-1)/2 pairs) counts shared contact keys and
     * shared IMEI, IMSI and IP values, emitting a line only when something is shared. Three common
     * contacts and one IMEI give 'A ↔ B: 3 contacto(s) común(es); IMEI compartido(s) 1', the
     * trailing separator removed by the regex. Shortest paths between roots from the first network
     * are appended after all pairs.
     */
    private List<String> construirCorrelaciones(List<AcEntidad> entidades,
                                                List<ResultadoRedSocialMultisalto360> redes,
                                                ModoExploracionEntidad360 modo) {
        if (modo != ModoExploracionEntidad360.CONJUNTO || entidades.size() < 2) {
            return Collections.emptyList();
        }
        List<String> salida = new ArrayList<>();
        for (int i = 0; i < entidades.size(); i++) {
            for (int j = i + 1; j < entidades.size(); j++) {
                AcEntidad a = entidades.get(i);
                AcEntidad b = entidades.get(j);
                int comunes = interseccion(a.contactos.keySet(), b.contactos.keySet()).size();
                Set<String> imei = interseccion(a.imeis, b.imeis);
                Set<String> imsi = interseccion(a.imsis, b.imsis);
                Set<String> ip = interseccion(a.ips, b.ips);
                if (comunes > 0 || !imei.isEmpty() || !imsi.isEmpty() || !ip.isEmpty()) {
                    StringBuilder s = new StringBuilder(a.visible).append(" ↔ ").append(b.visible).append(": ");
                    if (comunes > 0) { s.append(comunes).append(" contacto(s) común(es); "); }
                    if (!imei.isEmpty()) { s.append("IMEI compartido(s) ").append(imei.size()).append("; "); }
                    if (!imsi.isEmpty()) { s.append("IMSI compartido(s) ").append(imsi.size()).append("; "); }
                    if (!ip.isEmpty()) { s.append("IP compartida(s) ").append(ip.size()).append(" (indicio técnico débil); "); }
                    salida.add(s.toString().replaceAll("; $", ""));
                }
            }
        }
        if (!redes.isEmpty()) {
            for (ResultadoCaminoRedSocial360 c : redes.get(0).getCaminosEntreRaices()) {
                salida.add("Camino social mínimo: " + c.getCaminoVisible()
                        + " (" + c.getSaltos() + " salto(s))");
            }
        }
        return salida;
    }

    /**
     * Adds each non-empty number key as a network root; with several keys the key is appended to
     * the label, so visible 'E1' with keys K1 and K2 gives 'E1 · K1' and 'E1 · K2'. putIfAbsent
     * keeps the first entity's label for a shared key.
     */
    private void agregarRaices(AcEntidad a, Set<String> raices, Map<String, String> etiquetas) {
        for (String k : a.clavesNumero) {
            if (k.isEmpty()) { continue; }
            raices.add(k);
            String etiqueta = a.clavesNumero.size() == 1 ? a.visible : a.visible + " · " + k;
            etiquetas.putIfAbsent(k, etiqueta);
        }
    }

    private static <T> void agregar(Collection<T> destino, Collection<T> origen) {
        if (origen != null) { destino.addAll(origen); }
    }

    /**
     * False when either set is null, otherwise true on the first shared id.
     */
    private static boolean contieneAlguno(Set<Long> a, Set<Long> b) {
        if (a == null || b == null) { return false; }
        for (Long x : a) {
            if (b.contains(x)) { return true; }
        }
        return false;
    }

    /**
     * Runs the injected normalizer and then trims and upper-cases, so number keys in indices,
     * records and contacts are compared in one form.
     */
    private String normalizar(String v) {
        return mayus(normalizador.normalizar(v));
    }

    /**
     * Returns the first argument trimmed unless it is null or blank, in which case the second
     * trimmed; both blank give an empty string.
     */
    private static String preferir(String a, String b) {
        String x = limpiar(a);
        return x.isEmpty() ? limpiar(b) : x;
    }

    private static String mayus(String v) {
        return limpiar(v).toUpperCase(Locale.ROOT);
    }

    private static String limpiar(String v) {
        return v == null ? "" : v.trim();
    }

    /**
     * Keeps the elements of a in a's iteration order; null on either side yields an empty set.
     */
    private static <T> Set<T> interseccion(Set<T> a, Set<T> b) {
        LinkedHashSet<T> s = new LinkedHashSet<>();
        if (a != null && b != null) {
            for (T x : a) {
                if (b.contains(x)) { s.add(x); }
            }
        }
        return s;
    }

    // ============================================================================================
    // Acumuladores
    // ============================================================================================

    private static final class Termino {
        /**
         * Parsed term with an optional case-insensitive type prefix: ' imei: 35 ' trims to 'imei:
         * 35', matches 'IMEI:' and becomes value '35', trimmed again by the constructor, with type
         * IMEI; a term without a known prefix keeps its whole text and a null type.
         */
        private final String valor;
        private final TipoIdentificadorEntidad360 tipoForzado;

        private Termino(String valor, TipoIdentificadorEntidad360 tipo) {
            this.valor = limpiar(valor);
            this.tipoForzado = tipo;
        }

        private static Termino parsear(String original) {
            String s = limpiar(original);
            String u = s.toUpperCase(Locale.ROOT);
            // Prefixes are tried in order and the first match wins; the upper-cased copy is used
            // only for matching, so the value keeps its original case.
            String[] pref = {"IMEI:", "IMSI:", "IP:", "MSISDN:", "ABONADO:"};
            TipoIdentificadorEntidad360[] tipos = {
                    TipoIdentificadorEntidad360.IMEI,
                    TipoIdentificadorEntidad360.IMSI,
                    TipoIdentificadorEntidad360.IP,
                    TipoIdentificadorEntidad360.MSISDN,
                    TipoIdentificadorEntidad360.ABONADO
            };
            for (int i = 0; i < pref.length; i++) {
                if (u.startsWith(pref[i])) {
                    return new Termino(s.substring(pref[i].length()), tipos[i]);
                }
            }
            return new Termino(s, null);
        }

        /**
         * No prefix, MSISDN and ABONADO allow subscriber number handling.
         */
        private boolean permiteNumero() {
            return tipoForzado == null
                    || tipoForzado == TipoIdentificadorEntidad360.MSISDN
                    || tipoForzado == TipoIdentificadorEntidad360.ABONADO;
        }

        /**
         * No prefix, IMEI, IMSI and IP allow the technical association lookup; MSISDN and ABONADO
         * terms skip it.
         */
        private boolean permiteTecnica() {
            return tipoForzado == null
                    || tipoForzado == TipoIdentificadorEntidad360.IMEI
                    || tipoForzado == TipoIdentificadorEntidad360.IMSI
                    || tipoForzado == TipoIdentificadorEntidad360.IP;
        }

        private boolean aceptaTipoTecnico(TipoIdentificadorEntidad360 tipo) {
            return tipoForzado == null || tipoForzado == tipo;
        }
    }

    /**
     * Reverse lookup from normalized number key, subscriber id and upper-cased IMEI, IMSI and IP
     * to the entities owning them; filled once before the walk and only read afterwards.
     */
    private static final class Indices {
        private final Map<String, List<AcEntidad>> porClave = new HashMap<>();
        private final Map<Long, List<AcEntidad>> porAbonado = new HashMap<>();
        private final Map<String, List<AcEntidad>> imei = new HashMap<>();
        private final Map<String, List<AcEntidad>> imsi = new HashMap<>();
        private final Map<String, List<AcEntidad>> ip = new HashMap<>();
    }

    /**
     * Identity fields are filled by resolver, counters and collections by incorporar during the
     * walk, trips by completarViajes, and construir plus the two export methods read everything at
     * the end. It is an inner class because incorporar calls the service's normalizer.
     */
    private final class AcEntidad {
        private final String consulta;
        private final String valor;
        private String visible = "";
        private final EnumSet<TipoIdentificadorEntidad360> tipos =
                EnumSet.noneOf(TipoIdentificadorEntidad360.class);
        private final Map<Long, AbonadoResueltoEntidad360> abonados = new LinkedHashMap<>();
        private final LinkedHashSet<String> clavesNumero = new LinkedHashSet<>();
        private final LinkedHashSet<String> imeiBuscados = new LinkedHashSet<>();
        private final LinkedHashSet<String> imsiBuscados = new LinkedHashSet<>();
        private final LinkedHashSet<String> ipBuscadas = new LinkedHashSet<>();

        /**
         * Each record adds one to registros, one to general or otras, and one to exactly one type
         * counter.
         */
        private long registros;
        private long general;
        private long otras;
        private long llamadas;
        private long sms;
        private long gprs;
        private long otros;
        private final Set<LocalDate> dias = new HashSet<>();
        /**
         * Hour and weekday histograms indexed 0–23 and 0–6 with Monday as 0, plus their 7×24 cross
         * table; filled only when temporal patterns are computed.
         */
        private final long[] horas = new long[24];
        private final long[] diasSemana = new long[7];
        private final long[][] mapaCalorDiaHora = new long[7][24];
        private final TreeMap<LocalDate, Long> eventosPorDia = new TreeMap<>();
        private LocalDateTime primera;
        private LocalDateTime ultima;

        /**
         * Counterparts keyed by normalized number; contacto never adds one of the entity's own
         * keys.
         */
        private final Map<String, AcContacto> contactos = new LinkedHashMap<>();
        private final Set<String> imeis = new LinkedHashSet<>();
        private final Set<String> imsis = new LinkedHashSet<>();
        private final Set<String> ips = new LinkedHashSet<>();
        private final Map<String, List<ReferenciaRegistroAnalitico>> referenciasTecnicas =
                new LinkedHashMap<>();
        private final Set<String> celdas = new LinkedHashSet<>();
        private final Set<String> localidades = new LinkedHashSet<>();
        private final Set<String> provincias = new LinkedHashSet<>();
        private final Set<String> fuentes = new LinkedHashSet<>();
        private final Map<String, Long> actividadCeldas = new LinkedHashMap<>();
        private final Map<String, Long> actividadLocalidades = new LinkedHashMap<>();
        private final Map<String, Long> actividadProvincias = new LinkedHashMap<>();
        private final Map<String, Long> direccionesEvento = new LinkedHashMap<>();
        private final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<>();
        private final List<ReferenciaRegistroAnalitico> evidenciasMapa = new ArrayList<>();
        private final List<ResultadoViajeEntidad360> viajes = new ArrayList<>();
        private long viajesTotales;
        private boolean viajesTruncados;
        /**
         * Replaced by ejecutar before the walk; incorporar treats null as every family selected.
         */
        private ConfiguracionAnalisisDirigido360 configuracion =
                ConfiguracionAnalisisDirigido360.completa();
        /**
         * Keys of records accepted in the walk, 'O:' source and record or 'G:' event, stored only
         * when mobility is selected with a type restriction so completarViajes can match
         * observations to them.
         */
        private final Set<String> referenciasMovilidadAceptadas = new HashSet<>();

        private AcEntidad(String consulta, String valor) {
            this.consulta = consulta;
            this.valor = valor;
        }

        /**
         * Stores the value upper-cased in the IMEI, IMSI or IP set; blank values and other types
         * are ignored.
         */
        private void agregarTerminoTecnico(TipoIdentificadorEntidad360 tipo, String v) {
            String x = mayus(v);
            if (x.isEmpty()) { return; }
            if (tipo == TipoIdentificadorEntidad360.IMEI) { imeiBuscados.add(x); }
            else if (tipo == TipoIdentificadorEntidad360.IMSI) { imsiBuscados.add(x); }
            else if (tipo == TipoIdentificadorEntidad360.IP) { ipBuscadas.add(x); }
        }

        /**
         * True when any of the record's technical values equals a searched one after upper-casing.
         */
        private boolean coincideTecnica(RegistroAnaliticoUnificado r) {
            return imeiBuscados.contains(mayus(r.getImei()))
                    || imsiBuscados.contains(mayus(r.getImsi()))
                    || ipBuscadas.contains(mayus(r.getIp()));
        }

        /**
         * ca and cb say the normalized A or B number, ka or kb, is one of the entity's keys; cab
         * that a related subscriber id is the entity's; ct that a technical value matched.
         * Counters, dates and evidence are always updated, while the other sections run according
         * to the selected families.
         */
        private void incorporar(RegistroAnaliticoUnificado r,
                                boolean ca, boolean cb, boolean cab, boolean ct,
                                String ka, String kb) {
            registros++;
            if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) { otras++; }
            else { general++; }

            TipoEventoAnalisis t = r.getTipoAnalitico();
            if (t == TipoEventoAnalisis.LLAMADA) { llamadas++; }
            else if (t == TipoEventoAnalisis.SMS) { sms++; }
            else if (t == TipoEventoAnalisis.GPRS) { gprs++; }
            else { otros++; }
            // Direction counts are kept whatever the families, grouped into Entrantes, Salientes,
            // Otras or Sin dato.
            contar(direccionesEvento, clasificarDireccion(r.getDireccionEvento()));

            LocalDateTime m = r.getMomentoTemporal();
            if (m != null) {
                LocalDate dia = m.toLocalDate();
                dias.add(dia);
                if (calculaPatronesTemporales()) {
                    // DayOfWeek runs from 1 for Monday to 7 for Sunday, so the index is 0–6;
                    // Wednesday at 14:30 adds to horas[14], diasSemana[2] and
                    // mapaCalorDiaHora[2][14].
                    int indiceDia = m.getDayOfWeek().getValue() - 1;
                    int hora = m.getHour();
                    horas[hora]++;
                    if (indiceDia >= 0 && indiceDia < 7) {
                        diasSemana[indiceDia]++;
                        mapaCalorDiaHora[indiceDia][hora]++;
                    }
                    eventosPorDia.merge(dia, 1L, Long::sum);
                }
                // First and last moments are tracked even when temporal patterns are off; records
                // without a moment affect neither.
                if (primera == null || m.isBefore(primera)) { primera = m; }
                if (ultima == null || m.isAfter(ultima)) { ultima = m; }
            }
            // The key is kept only when mobility is selected with restricted types, the only case
            // in which completarViajes consults it.
            if (configuracion != null
                    && configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD)
                    && !configuracion.incluyeTodosLosTipos()) {
                String claveMovilidad = claveRegistro(r);
                if (!claveMovilidad.isEmpty()) { referenciasMovilidadAceptadas.add(claveMovilidad); }
            }
            if (configuracion == null
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.IDENTIDAD_TECNICA)
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS)) {
                // Technical values are stored trimmed, up to 200 per kind, with up to 64 distinct
                // references per value.
                agregarLimitado(imeis, r.getImei(), 200);
                agregarLimitado(imsis, r.getImsi(), 200);
                agregarLimitado(ips, r.getIp(), 200);
                registrarReferenciaTecnica("IMEI", r.getImei(), r);
                registrarReferenciaTecnica("IMSI", r.getImsi(), r);
                registrarReferenciaTecnica("IP", r.getIp(), r);
            }
            if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                agregarLimitado(fuentes, r.getDescripcionFuente(), 200);
            }

            ReferenciaRegistroAnalitico referencia = null;
            // Evidence keeps the first 256 records in walk order; the reference built here is
            // reused for the map list so it is not built twice.
            if (evidencias.size() < 256) {
                referencia = ReferenciaRegistroAnalitico.desde(r);
                evidencias.add(referencia);
            }
            // Geography is attributed only when the record places the entity itself: for other
            // sources the entity must be side A or match technically, for call, SMS and GPRS
            // records a related subscriber or a technical match; being only side B adds no places.
            // && binds tighter than ||, so each origin pairs with its own condition.
            boolean fisico = r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES && (ca || ct)
                    || r.getOrigenDatos() == OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS && (cab || ct);
            if (fisico && calculaGeografia()) {
                // The distinct sets are capped at 2000 cells, 500 localities and 100 provinces,
                // while the activity counts keep counting every value.
                agregarLimitado(celdas, r.getCelda(), 2000);
                agregarLimitado(localidades, r.getLocalidad(), 500);
                agregarLimitado(provincias, r.getProvincia(), 100);
                contar(actividadCeldas, r.getCelda());
                contar(actividadLocalidades, r.getLocalidad());
                contar(actividadProvincias, r.getProvincia());
                Double lat = parse(r.getLatitud());
                Double lon = parse(r.getLongitud());
                // Map evidence needs both coordinates to parse as finite numbers; at most 256 are
                // kept.
                if (evidenciasMapa.size() < 256 && lat != null && lon != null) {
                    if (referencia == null) { referencia = ReferenciaRegistroAnalitico.desde(r); }
                    evidenciasMapa.add(referencia);
                }
            }

            // Contactos: la contraparte del número, o del abonado cuando coincide su identidad técnica.
            if (configuracion == null
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.CONTACTOS)
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RELACIONES)
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.RED_MULTIRRELACIONAL)
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS)) {
                // When exactly one side matched by number the other side is the contact; a record
                // between two of the entity's own numbers adds none.
                if (ca && !cb) { contacto(kb, r.getNumeroB(), r); }
                if (cb && !ca) { contacto(ka, r.getNumeroA(), r); }
                // Matched only by subscriber: the technical-identity number shows which side is
                // the entity and the opposite side becomes the contact; nothing is added when it
                // is blank or matches neither side.
                if (cab && !ca && !cb) {
                    String propio = normalizar(r.getNumeroIdentidadTecnica());
                    if (!propio.isEmpty() && propio.equals(ka)) { contacto(kb, r.getNumeroB(), r); }
                    else if (!propio.isEmpty() && propio.equals(kb)) { contacto(ka, r.getNumeroA(), r); }
                }
            }
        }

        /**
         * Histograms are computed for hourly patterns or findings profiles, or when the
         * configuration is null.
         */
        private boolean calculaPatronesTemporales() {
            return configuracion == null
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.PATRONES_HORARIOS)
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS);
        }

        /**
         * Geographic sets and map evidence serve the spatial, spatio-temporal, mobility and
         * findings families, or every family when the configuration is null.
         */
        private boolean calculaGeografia() {
            return configuracion == null
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIALES)
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.COINCIDENCIAS_ESPACIOTEMPORALES)
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.VIAJES_MOVILIDAD)
                    || configuracion.incluyeFamilia(FamiliaAnalisisSeleccionable.PERFILES_HALLAZGOS);
        }

        /**
         * Builds the observation key in the same format as claveRegistro and accepts it only when
         * a record with that key passed the walk's type filter; a missing id gives an empty key
         * and rejection.
         */
        private boolean aceptaObservacionMovilidad(ObservacionEspacialUnificada o) {
            if (o == null) { return false; }
            String clave = o.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES
                    ? (o.getIdFuenteOtra() == null || o.getIdRegistroOtraFuente() == null
                    ? "" : "O:" + o.getIdFuenteOtra() + ":" + o.getIdRegistroOtraFuente())
                    : (o.getIdEvento() == null ? "" : "G:" + o.getIdEvento());
            return !clave.isEmpty() && referenciasMovilidadAceptadas.contains(clave);
        }

        /**
         * Must produce the same format as aceptaObservacionMovilidad, otherwise restricted-type
         * trips would match no observations.
         */
        private String claveRegistro(RegistroAnaliticoUnificado r) {
            if (r == null) { return ""; }
            if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                return r.getIdFuenteOtra() == null || r.getIdRegistroOtraFuente() == null
                        ? "" : "O:" + r.getIdFuenteOtra() + ":" + r.getIdRegistroOtraFuente();
            }
            return r.getIdEvento() == null ? "" : "G:" + r.getIdEvento();
        }

        /**
         * Blank and own keys are skipped; the display text is set by the first record that creates
         * the contact.
         */
        private void contacto(String clave, String vis, RegistroAnaliticoUnificado r) {
            if (clave == null || clave.isEmpty() || clavesNumero.contains(clave)) { return; }
            AcContacto c = contactos.computeIfAbsent(clave,
                    k -> new AcContacto(k, limpiar(vis)));
            c.incorporar(r);
        }

        /**
         * The type is NO_RESUELTO with no identifier type, MIXTO with two or more such as ABONADO
         * plus MSISDN, otherwise the single one. Contacts are sorted by record count descending
         * and cut to 250, the cut copying the sublist into a new list.
         */
        private ResultadoEntidad360 construir() {
            ResultadoEntidad360 r = new ResultadoEntidad360();
            r.setConsultaOriginal(consulta);
            r.setEntidadVisible(visible.isEmpty() ? valor : visible);
            r.setAbonadoConocido(!abonados.isEmpty());
            if (tipos.isEmpty()) { r.setTipo(TipoIdentificadorEntidad360.NO_RESUELTO); }
            else if (tipos.size() > 1) { r.setTipo(TipoIdentificadorEntidad360.MIXTO); }
            else { r.setTipo(tipos.iterator().next()); }
            for (Long id : abonados.keySet()) { r.agregarIdAbonado(id); }
            for (String k : clavesNumero) { r.agregarClaveNumero(k); }
            r.setRegistros(registros);
            r.setGeneral(general);
            r.setOtrasFuentes(otras);
            r.setLlamadas(llamadas);
            r.setSms(sms);
            r.setGprs(gprs);
            r.setOtros(otros);
            r.setDiasActivos(dias.size());
            r.setHorariosFrecuentes(horariosFrecuentes());
            r.setCeldas(celdas.size());
            r.setLocalidades(localidades.size());
            r.setProvincias(provincias.size());
            r.setFuentesExternas(fuentes.size());
            r.setRelacionesDirectas(contactos.size());
            r.setViajesTotales(viajesTotales);
            r.setViajesTruncados(viajesTruncados);
            r.setPrimera(primera);
            r.setUltima(ultima);

            List<ResultadoContactoEntidad360> cs = new ArrayList<>();
            for (AcContacto c : contactos.values()) { cs.add(c.construir()); }
            cs.sort(Comparator.comparingLong(ResultadoContactoEntidad360::getRegistros).reversed());
            if (cs.size() > MAX_CONTACTOS_VISIBLES) {
                cs = new ArrayList<>(cs.subList(0, MAX_CONTACTOS_VISIBLES));
            }
            r.setContactos(cs);
            r.setViajes(viajes);
            for (String x : imeis) { r.agregarImei(x); }
            for (String x : imsis) { r.agregarImsi(x); }
            for (String x : ips) { r.agregarIp(x); }
            for (String x : fuentes) { r.agregarFuente(x); }
            for (ReferenciaRegistroAnalitico e : evidencias) { r.agregarEvidencia(e); }
            for (ReferenciaRegistroAnalitico e : evidenciasMapa) { r.agregarEvidenciaMapa(e); }
            return r;
        }

        /**
         * Lists up to three hours by count, ties kept in ascending hour order by the stable sort:
         * counts 8 at 14, 5 at 9, 2 at 3 and 1 at 22 give '14:00–14:59 (8) · 09:00–09:59 (5) ·
         * 03:00–03:59 (2)'; no activity gives '—'.
         */
        private String horariosFrecuentes() {
            List<Integer> h = new ArrayList<>();
            for (int i = 0; i < 24; i++) { if (horas[i] > 0) { h.add(i); } }
            h.sort((x, y) -> Long.compare(horas[y], horas[x]));
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < Math.min(3, h.size()); i++) {
                int x = h.get(i);
                if (s.length() > 0) { s.append(" · "); }
                s.append(String.format(Locale.ROOT, "%02d:00–%02d:59 (%d)", x, x, horas[x]));
            }
            return s.length() == 0 ? "—" : s.toString();
        }

        /**
         * Bundles the histograms, daily series and activity counts for the cached visual metrics
         * under the display name, or the term value when it is empty.
         */
        private MetricasVisualesDirigidas360.Perfil construirMetricasVisuales() {
            String nombre = visible.isEmpty() ? valor : visible;
            return new MetricasVisualesDirigidas360.Perfil(nombre, horas, diasSemana,
                    mapaCalorDiaHora, eventosPorDia, actividadCeldas,
                    actividadLocalidades, actividadProvincias, direccionesEvento);
        }
        /**
         * Counts trimmed values; blanks are dropped, unlike the Sin dato bucket used for
         * directions.
         */
        private void contar(Map<String, Long> destino, String valor) {
            if (destino == null) { return; }
            String x = limpiar(valor);
            if (x.isEmpty()) { return; }
            destino.merge(x, 1L, Long::sum);
        }

        /**
         * ENTR is tested before SALI, so a value containing both counts as incoming; null or blank
         * gives Sin dato.
         */
        private String clasificarDireccion(String valorDireccion) {
            String d = mayus(valorDireccion);
            if (d.contains("ENTR")) { return "Entrantes"; }
            if (d.contains("SALI")) { return "Salientes"; }
            if (d.isEmpty()) { return "Sin dato"; }
            return "Otras";
        }

        /**
         * Exports references for the same top 250 contacts that construir shows, and each
         * technical reference list split back into type and value at the U+001F separator,
         * skipping keys whose type or value part would be empty. Lists are copied, so later
         * accumulator changes do not reach the exported maps.
         */
        private void agregarReferenciasDetalle(
                Map<String, List<ReferenciaRegistroAnalitico>> destinoContactos,
                Map<String, List<ReferenciaRegistroAnalitico>> destinoTecnicas) {
            String entidad = visible.isEmpty() ? valor : visible;
            if (destinoContactos != null && !contactos.isEmpty()) {
                List<AcContacto> ordenados = new ArrayList<>(contactos.values());
                ordenados.sort((a, b) -> Long.compare(b.total, a.total));
                int limite = Math.min(MAX_CONTACTOS_VISIBLES, ordenados.size());
                for (int i = 0; i < limite; i++) {
                    AcContacto contacto = ordenados.get(i);
                    destinoContactos.put(
                            ReferenciasResultadosDirigidos360.claveContacto(entidad, contacto.clave),
                            contacto.referencias());
                }
            }
            if (destinoTecnicas != null && !referenciasTecnicas.isEmpty()) {
                for (Map.Entry<String, List<ReferenciaRegistroAnalitico>> e
                        : referenciasTecnicas.entrySet()) {
                    int corte = e.getKey().indexOf('\u001f');
                    if (corte <= 0 || corte >= e.getKey().length() - 1) { continue; }
                    String tipo = e.getKey().substring(0, corte);
                    String valorTecnico = e.getKey().substring(corte + 1);
                    destinoTecnicas.put(
                            ReferenciasResultadosDirigidos360.claveTecnica(entidad, tipo, valorTecnico),
                            new ArrayList<>(e.getValue()));
                }
            }
        }

        /**
         * The key is upper-cased type, U+001F, upper-cased value, so values differing only in case
         * share one list. A reference is added while fewer than 64 are held, only if it has a
         * visible reference or trace key, and only if no held reference has the same identity.
         */
        private void registrarReferenciaTecnica(String tipo, String valorTecnico,
                                                RegistroAnaliticoUnificado registro) {
            String valorLimpio = limpiar(valorTecnico);
            if (valorLimpio.isEmpty() || registro == null) { return; }
            String clave = tipo.toUpperCase(Locale.ROOT) + '\u001f'
                    + valorLimpio.toUpperCase(Locale.ROOT);
            List<ReferenciaRegistroAnalitico> refs =
                    referenciasTecnicas.computeIfAbsent(clave, k -> new ArrayList<>());
            if (refs.size() >= MAX_REFERENCIAS_VALOR_TECNICO) { return; }
            ReferenciaRegistroAnalitico ref = ReferenciaRegistroAnalitico.desde(registro);
            String identidad = ref.getReferenciaVisible();
            if (identidad == null || identidad.trim().isEmpty()) {
                identidad = ref.getClaveTrazabilidad();
            }
            if (identidad == null || identidad.trim().isEmpty()) { return; }
            for (ReferenciaRegistroAnalitico existente : refs) {
                String actual = existente.getReferenciaVisible();
                if (actual == null || actual.trim().isEmpty()) {
                    actual = existente.getClaveTrazabilidad();
                }
                if (identidad.equals(actual)) { return; }
            }
            refs.add(ref);
        }
    }

    /**
     * Counters, date span and up to 64 distinct evidence references for one counterpart of an
     * entity; clavesEvidencia holds the identities already added.
     */
    private static final class AcContacto {
        private final String clave;
        private String visible;
        private long total;
        private long general;
        private long otras;
        private LocalDateTime primera;
        private LocalDateTime ultima;
        private final List<ReferenciaRegistroAnalitico> evidencias = new ArrayList<>();
        private final Set<String> clavesEvidencia = new LinkedHashSet<>();

        /**
         * Blank display text falls back to the key.
         */
        private AcContacto(String k, String v) {
            clave = k;
            visible = v.isEmpty() ? k : v;
        }

        private void incorporar(RegistroAnaliticoUnificado r) {
            total++;
            if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) { otras++; }
            else { general++; }
            LocalDateTime m = r.getMomentoTemporal();
            if (m != null) {
                if (primera == null || m.isBefore(primera)) { primera = m; }
                if (ultima == null || m.isAfter(ultima)) { ultima = m; }
            }
            // Identity is the visible reference or, when blank, the trace key; references without
            // either are dropped, and repeats are dropped because clavesEvidencia.add returns
            // false.
            if (evidencias.size() < MAX_REFERENCIAS_CONTACTO) {
                ReferenciaRegistroAnalitico ref = ReferenciaRegistroAnalitico.desde(r);
                String k = ref.getReferenciaVisible();
                if (k == null || k.trim().isEmpty()) { k = ref.getClaveTrazabilidad(); }
                if (k != null && !k.trim().isEmpty() && clavesEvidencia.add(k)) {
                    evidencias.add(ref);
                }
            }
        }

        /**
         * Returns a copy, so exported references do not change with the accumulator.
         */
        private List<ReferenciaRegistroAnalitico> referencias() {
            return new ArrayList<>(evidencias);
        }

        private ResultadoContactoEntidad360 construir() {
            ResultadoContactoEntidad360 r = new ResultadoContactoEntidad360();
            r.setClave(clave);
            r.setVisible(visible);
            r.setRegistros(total);
            r.setGeneral(general);
            r.setOtrasFuentes(otras);
            r.setPrimera(primera);
            r.setUltima(ultima);
            return r;
        }
    }

    /**
     * Counts a trip when an observation is strictly later than the previous valid one and at least
     * 50 km from it, in the order observations arrive. The latest valid observation always becomes
     * the new reference point, even one earlier than the previous, so the delivery order changes
     * the trips found.
     */
    private static final class ViajeAc {
        private Obs ultima;
        private long total;
        private boolean truncado;
        private final List<ResultadoViajeEntidad360> visibles = new ArrayList<>();

        private void incorporar(ObservacionEspacialUnificada o) {
            LocalDateTime m = o.getMomento();
            Double lat = parse(o.getLatitud());
            Double lon = parse(o.getLongitud());
            // Observations without a moment or without finite coordinates are skipped and leave
            // the reference point unchanged.
            if (m == null || lat == null || lon == null) { return; }
            Obs actual = new Obs(o, m, lat, lon);
            if (ultima != null && m.isAfter(ultima.momento)) {
                double d = haversine(ultima.lat, ultima.lon, lat, lon);
                if (d >= UMBRAL_VIAJE_KM) {
                    // Elapsed time is at least one second to avoid dividing by zero; 600 km in
                    // 1800 s gives 1200 km/h, not flagged, while in 1200 s it gives 1800 km/h,
                    // above the 1300 km/h review threshold.
                    long seg = Math.max(1, Duration.between(ultima.momento, m).getSeconds());
                    double vel = d / (seg / 3600.0);
                    total++;
                    if (visibles.size() < MAX_VIAJES_VISIBLES) {
                        ResultadoViajeEntidad360 v = new ResultadoViajeEntidad360();
                        v.setDesde(ultima.lugar);
                        v.setHacia(actual.lugar);
                        v.setInicio(ultima.momento);
                        v.setFin(m);
                        v.setDistanciaKm(d);
                        v.setSegundos(seg);
                        v.setVelocidadMinimaKmh(vel);
                        v.setIntervaloSinObservacion(seg > HUECO_SEGUNDOS);
                        v.setRevisarCompatibilidad(vel > VELOCIDAD_REVISAR_KMH);
                        v.agregarEvidencia(ultima.ref);
                        v.agregarEvidencia(actual.ref);
                        visibles.add(v);
                    } else {
                        truncado = true;
                    }
                }
            }
            ultima = actual;
        }
    }

    /**
     * Holds one valid observation for trip detection. The place label is locality and province
     * joined by a comma, either one alone, 'Celda' plus the cell when both are blank, or the
     * coordinates to five decimals such as '40.41680, -3.70380'.
     */
    private static final class Obs {
        private final LocalDateTime momento;
        private final double lat;
        private final double lon;
        private final String lugar;
        private final ReferenciaRegistroAnalitico ref;

        private Obs(ObservacionEspacialUnificada o, LocalDateTime m, double lat, double lon) {
            momento = m;
            this.lat = lat;
            this.lon = lon;
            StringBuilder s = new StringBuilder();
            if (!limpiar(o.getLocalidad()).isEmpty()) { s.append(o.getLocalidad()); }
            if (!limpiar(o.getProvincia()).isEmpty()) {
                if (s.length() > 0) { s.append(", "); }
                s.append(o.getProvincia());
            }
            if (s.length() == 0 && !limpiar(o.getCelda()).isEmpty()) {
                s.append("Celda ").append(o.getCelda());
            }
            lugar = s.length() == 0
                    ? String.format(Locale.ROOT, "%.5f, %.5f", lat, lon)
                    : s.toString();
            ref = o.crearReferencia();
        }
    }

    /**
     * Adds the trimmed value only while the set holds fewer than max elements; later new values
     * are dropped.
     */
    private static void agregarLimitado(Set<String> s, String v, int max) {
        String x = limpiar(v);
        if (!x.isEmpty() && s.size() < max) { s.add(x); }
    }

    /**
     * Accepts a decimal comma, so ' 40,4168 ' parses as 40.4168; blank, unparsable, NaN or
     * infinite input gives null.
     */
    private static Double parse(String v) {
        String x = limpiar(v).replace(',', '.');
        if (x.isEmpty()) { return null; }
        try {
            double d = Double.parseDouble(x);
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) { return null; }
    }

    /**
     * Haversine great-circle distance in km; a one-degree latitude step at equal longitude gives h
     * ≈ 7.615e-5 and about 111.19 km.
     */
    private static double haversine(double a1, double o1, double a2, double o2) {
        double p1 = Math.toRadians(a1);
        double p2 = Math.toRadians(a2);
        double dp = Math.toRadians(a2 - a1);
        double dl = Math.toRadians(o2 - o1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * RADIO_TIERRA_KM * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

}
