/*
 * Runs five self-checking scenarios against the synthesis accumulator. Each scenario builds a
 * fresh accumulator from a list of known subscribers and feeds it hand-made records through
 * incorporar. It then calls construir with an analysis result that may carry precomputed
 * relational, temporal, technical or spatial findings, and checks the synthesis it returns.
 * Records come from two builders, one for the general call repository and one for other sources,
 * and base supplies the configuration. A failed check throws IllegalStateException out of main,
 * and each passing scenario increments the shared counter printed at the end.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.RegistroCronologiaUnificada;
import Modelo.Analisis.ResultadoActividadTemporalUnificada;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCoincidenciaEspacialUnificada;
import Modelo.Analisis.ResultadoCoincidenciaTemporalUnificada;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoHallazgoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoHallazgoUnificado;
import Modelo.Analisis.ResultadoIdentidadTecnicaUnificada;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoRelacionalUnificado;
import Modelo.Analisis.ResultadoSintesisAnaliticaUnificada;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.TipoCoincidenciaEspacialUnificada;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.Analisis.TipoHallazgoIdentidadTecnicaUnificada;
import Modelo.Analisis.UniversoDatosAnalisis;

import Servicios.ServicioSintesisAnaliticaUnificada;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;

/**
 * HF38 Parte 8C7. Pruebas sintéticas de síntesis analítica unificada.
 */
public final class Prueba_024_SintesisAnaliticaUnificada_V751 {

    /**
     * Static, so it persists across the scenarios of one run. Because any failed check throws out
     * of main, the summary line is only printed after all five scenarios pass.
     */
    private static int ok;

    /**
     * Each scenario builds its own accumulator and input, so the only state they share here is the
     * counter.
     */
    public static void main(String[] args) {
        pruebaPerfilCanonicoCruzaRepositorios();
        pruebaEntidadExternaNoSePromueve();
        pruebaHallazgosHomogeneos();
        pruebaCronologiaOrdenadaConTrazabilidad();
        pruebaPerfilSeEnriqueceConMotoresPrevios();
        // The denominator is a fixed 5 and must be changed by hand when a scenario is added or
        // removed.
        System.out.println("HF38 PARTE 8C7 - SINTESIS ANALITICA: " + ok + "/5 OK");
    }

    /**
     * Checks that one known subscriber gathers records from both repositories into a single
     * canonical profile.
     */
    private static void pruebaPerfilCanonicoCruzaRepositorios() {
        // The subscriber's principal key is "AR:" plus the number, as built in abonado, and this
        // list is the accumulator's only source of known subscribers.
        EntidadAnalitica abonado = abonado(7L, "1122223333", "Objetivo A");
        ServicioSintesisAnaliticaUnificada.Acumulador ac = new ServicioSintesisAnaliticaUnificada()
                .nuevoAcumulador(Arrays.asList(abonado));

        // The general-repository record is identified by event id 900 and linked to subscriber 7
        // through the subscriber id set in the general builder.
        RegistroAnaliticoUnificado g = general(900L, 7L, "1122223333", "1199990000",
                "01/09/2026 08:00:00", "CEL-BA", "CABA", "BUENOS AIRES");
        g.setImei("359999999999991");
        g.setNumeroIdentidadTecnica("1122223333");
        ac.incorporar(g);

        // This number A is written with a prefix, spaces and a dash rather than as plain digits,
        // and the record carries no subscriber id. It shares the IMEI with the general record, and
        // the assertions below require it to end up in the same profile.
        RegistroAnaliticoUnificado o = otra(1L, 101L, "+54 11 2222-3333", "1188880000",
                "02/09/2026 08:00:00", "CEL-JUY", "SAN SALVADOR DE JUJUY", "JUJUY");
        o.setImei("359999999999991");
        ac.incorporar(o);

        // The base result has no precomputed findings, so this profile can only come from the two
        // incorporated records.
        ResultadoSintesisAnaliticaUnificada s = ac.construir(base());
        // The profile is found by alias, so the visible entity text must contain the alias.
        ResultadoPerfilEntidadUnificado p = buscarPerfil(s, "Objetivo A");

        exigir(p != null && p.isAbonadoConocido(), "El abonado conocido debe conservar un perfil canónico.");
        // Two records of different origin must be counted, and apareceEnAmbosRepositorios must
        // report both repositories.
        exigir(p.getRegistros() == 2 && p.apareceEnAmbosRepositorios(),
                "El mismo abonado debía consolidar GENERAL + OTRAS FUENTES.");
        // The records have two distinct cells but one shared IMEI, so the expected counts are 2
        // cells and 1 distinct IMEI, not 2.
        exigir(p.getCeldas() == 2 && p.getImeiDistintos() == 1,
                "El perfil debía integrar geografía e identidad técnica sin duplicar IMEI.");
        ok++;
    }

    /**
     * An unknown number seen only in other sources must still get a profile, but without a
     * subscriber id.
     */
    private static void pruebaEntidadExternaNoSePromueve() {
        // The subscriber list is empty, so nothing here can be matched to a known subscriber.
        ServicioSintesisAnaliticaUnificada.Acumulador ac = new ServicioSintesisAnaliticaUnificada()
                .nuevoAcumulador(Collections.emptyList());
        ac.incorporar(otra(2L, 201L, "2604555666", "2604777888",
                "03/09/2026 09:00:00", "CEL-X", "ORAN", "SALTA"));
        ResultadoSintesisAnaliticaUnificada s = ac.construir(base());
        // The lookup uses the number, because an external entity has no alias to search by.
        ResultadoPerfilEntidadUnificado p = buscarPerfil(s, "2604555666");
        exigir(p != null, "La entidad externa debía tener perfil analítico.");
        // Both views of the subscriber link are checked: the known flag must be false and the
        // subscriber id must be null.
        exigir(!p.isAbonadoConocido() && p.getIdAbonado() == null,
                "Una entidad observada externa no debe promoverse a abonado.");
        ok++;
    }

    /**
     * Supplies one relational, one temporal and one technical finding, and expects each kind to
     * come out as a unified finding.
     */
    private static void pruebaHallazgosHomogeneos() {
        ServicioSintesisAnaliticaUnificada.Acumulador ac = new ServicioSintesisAnaliticaUnificada()
                .nuevoAcumulador(Collections.emptyList());

        // The two records share number A and are five minutes apart. Record a is used as evidence
        // for the relational and temporal findings, and record b for the technical one.
        RegistroAnaliticoUnificado a = otra(1L, 1L, "1111111111", "2222222222",
                "04/09/2026 10:00:00", "A", "X", "JUJUY");
        RegistroAnaliticoUnificado b = otra(2L, 2L, "1111111111", "3333333333",
                "04/09/2026 10:05:00", "B", "Y", "JUJUY");
        ac.incorporar(a);
        ac.incorporar(b);

        ResultadoAnalisisUnificado r = base();
        ResultadoRelacionalUnificado rel = new ResultadoRelacionalUnificado();
        ResultadoRelacionDirectaUnificada rd = new ResultadoRelacionDirectaUnificada();
        // The keys carry the "AR:" prefix used by abonado, while the entity fields hold the plain
        // number.
        rd.setClaveA("AR:1111111111");
        rd.setClaveB("AR:2222222222");
        rd.setEntidadA("1111111111");
        rd.setEntidadB("2222222222");
        // The total of 3 equals 1 general-repository record plus 2 other-source records.
        rd.setRegistros(3L);
        rd.setRegistrosLlamadasSmsGprs(1L);
        rd.setRegistrosOtrasFuentes(2L);
        rd.setPrimera(LocalDateTime.of(2026, 9, 4, 9, 0));
        rd.setUltima(LocalDateTime.of(2026, 9, 4, 10, 0));
        rd.agregarEvidenciaMuestra(ReferenciaRegistroAnalitico.desde(a), 8);
        rel.setRelacionesDirectas(Arrays.asList(rd));
        rel.setTotalRelacionesDirectas(1L);
        r.setRelacional(rel);

        ResultadoActividadTemporalUnificada temp = new ResultadoActividadTemporalUnificada();
        ResultadoCoincidenciaTemporalUnificada ct = new ResultadoCoincidenciaTemporalUnificada();
        ct.setClaveEntidad("AR:1111111111");
        ct.setEntidadVisible("1111111111");
        ct.setOrigenA(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        ct.setOrigenB(OrigenRegistroAnalitico.OTRAS_FUENTES);
        ct.setContextoA("GENERAL");
        ct.setContextoB("FUENTE 1");
        ct.setOcurrencias(2L);
        ct.setDiferenciaMinimaSegundos(120L);
        ct.setPrimera(LocalDateTime.of(2026, 9, 4, 8, 0));
        ct.setUltima(LocalDateTime.of(2026, 9, 4, 10, 0));
        ct.agregarEvidencia(ReferenciaRegistroAnalitico.desde(a), 8);
        temp.setCoincidencias(Arrays.asList(ct));
        r.setActividadTemporalCruzada(temp);

        ResultadoIdentidadTecnicaUnificada tecnica = new ResultadoIdentidadTecnicaUnificada();
        ResultadoHallazgoIdentidadTecnicaUnificada ht = new ResultadoHallazgoIdentidadTecnicaUnificada();
        ht.setTipo(TipoHallazgoIdentidadTecnicaUnificada.IMEI_COMPARTIDO);
        ht.setEntidades("1111111111 / 2222222222");
        ht.setDescripcion("IMEI compartido de prueba.");
        ht.setPrimera(LocalDateTime.of(2026, 9, 4, 7, 0));
        ht.agregarEvidencia(ReferenciaRegistroAnalitico.desde(b), 8);
        tecnica.setHallazgos(Arrays.asList(ht));
        r.setIdentidadTecnica(tecnica);

        ResultadoSintesisAnaliticaUnificada s = ac.construir(r);
        // One finding of each kind was supplied, and the >= bound also allows findings beyond
        // those three.
        exigir(s.getHallazgos().size() >= 3,
                "La síntesis debía homogeneizar hallazgos relacionales, temporales y técnicos.");
        for (ResultadoHallazgoUnificado h : s.getHallazgos()) {
            // Every finding id must start with "UNI-", whichever engine the finding came from.
            exigir(h.getId().startsWith("UNI-"), "Todos los hallazgos 8C7 deben usar IDs UNI estables.");
        }
        ok++;
    }

    /**
     * Checks that chronology entries are sorted by time even when the input is not, and that they
     * keep other-source identifiers.
     */
    private static void pruebaCronologiaOrdenadaConTrazabilidad() {
        ServicioSintesisAnaliticaUnificada.Acumulador ac = new ServicioSintesisAnaliticaUnificada()
                .nuevoAcumulador(Collections.emptyList());
        // This single record, with source 9 and record 901, is cited as evidence by both findings
        // below.
        RegistroAnaliticoUnificado temprano = otra(9L, 901L, "1111111111", "2222222222",
                "05/09/2026 07:00:00", "A", "X", "JUJUY");
        ac.incorporar(temprano);

        ResultadoAnalisisUnificado r = base();
        ResultadoIdentidadTecnicaUnificada tecnica = new ResultadoIdentidadTecnicaUnificada();
        ResultadoHallazgoIdentidadTecnicaUnificada h1 = new ResultadoHallazgoIdentidadTecnicaUnificada();
        h1.setTipo(TipoHallazgoIdentidadTecnicaUnificada.CAMBIO_IMEI);
        h1.setEntidades("1111111111");
        h1.setDescripcion("Temprano");
        h1.setPrimera(LocalDateTime.of(2026, 9, 5, 7, 0));
        h1.agregarEvidencia(ReferenciaRegistroAnalitico.desde(temprano), 8);
        ResultadoHallazgoIdentidadTecnicaUnificada h2 = new ResultadoHallazgoIdentidadTecnicaUnificada();
        h2.setTipo(TipoHallazgoIdentidadTecnicaUnificada.CAMBIO_IMSI);
        h2.setEntidades("1111111111");
        h2.setDescripcion("Tardío");
        // This finding is five hours later than h1.
        h2.setPrimera(LocalDateTime.of(2026, 9, 5, 12, 0));
        h2.agregarEvidencia(ReferenciaRegistroAnalitico.desde(temprano), 8);
        // The later finding is passed first, so the ordering check below only passes if construir
        // sorts the entries.
        tecnica.setHallazgos(Arrays.asList(h2, h1));
        r.setIdentidadTecnica(tecnica);

        ResultadoSintesisAnaliticaUnificada s = ac.construir(r);
        // Exactly two entries are expected, one per technical finding, so the incorporated record
        // must not add a third.
        exigir(s.getCronologia().size() == 2, "Debían existir dos hechos cronológicos.");
        // isBefore is strict, so two entries with equal timestamps would also fail this check.
        exigir(s.getCronologia().get(0).getMomento().isBefore(s.getCronologia().get(1).getMomento()),
                "La cronología debe quedar ordenada temporalmente.");
        // The earliest entry's first evidence must keep the other-source record id (901 here), not
        // just the source id.
        exigir(!s.getCronologia().get(0).getEvidenciasMuestra().isEmpty()
                && s.getCronologia().get(0).getEvidenciasMuestra().get(0).getIdRegistroOtraFuente() != null,
                "La cronología debe conservar id_fuente + id_registro de OTRAS FUENTES.");
        ok++;
    }

    /**
     * Checks that a profile takes its counts from precomputed relational, temporal and spatial
     * results, matched by entity.
     */
    private static void pruebaPerfilSeEnriqueceConMotoresPrevios() {
        ServicioSintesisAnaliticaUnificada.Acumulador ac = new ServicioSintesisAnaliticaUnificada()
                .nuevoAcumulador(Collections.emptyList());
        // The two records share number A, are three minutes apart and fall in different provinces.
        RegistroAnaliticoUnificado r1 = otra(3L, 301L, "1111111111", "2222222222",
                "06/09/2026 10:00:00", "A", "X", "JUJUY");
        RegistroAnaliticoUnificado r2 = otra(4L, 401L, "1111111111", "3333333333",
                "06/09/2026 10:03:00", "B", "Y", "SALTA");
        ac.incorporar(r1);
        ac.incorporar(r2);

        ResultadoAnalisisUnificado r = base();
        ResultadoRelacionalUnificado rel = new ResultadoRelacionalUnificado();
        ResultadoRelacionDirectaUnificada rd = new ResultadoRelacionDirectaUnificada();
        rd.setClaveA("AR:1111111111");
        rd.setClaveB("AR:2222222222");
        rd.setEntidadA("1111111111");
        rd.setEntidadB("2222222222");
        // Only keys, entities and a count are set, with no dates or evidence, so construir must
        // accept a sparse relational row.
        rd.setRegistros(2L);
        rel.setRelacionesDirectas(Arrays.asList(rd));
        rel.setTotalRelacionesDirectas(1L);
        r.setRelacional(rel);

        ResultadoActividadTemporalUnificada temporal = new ResultadoActividadTemporalUnificada();
        ResultadoCoincidenciaTemporalUnificada ct = new ResultadoCoincidenciaTemporalUnificada();
        ct.setClaveEntidad("AR:1111111111");
        ct.setEntidadVisible("1111111111");
        // Ocurrencias 2 must appear directly as the profile's temporal coincidence count.
        ct.setOcurrencias(2L);
        temporal.setCoincidencias(Arrays.asList(ct));
        r.setActividadTemporalCruzada(temporal);

        ResultadoEspacialMovilidadUnificado espacio = new ResultadoEspacialMovilidadUnificado();
        ResultadoCoincidenciaEspacialUnificada ce = new ResultadoCoincidenciaEspacialUnificada();
        ce.setClaveA("AR:1111111111");
        ce.setClaveB("AR:2222222222");
        ce.setEntidadA("1111111111");
        ce.setEntidadB("2222222222");
        ce.setTipo(TipoCoincidenciaEspacialUnificada.MISMA_CELDA);
        // The 3 occurrences of MISMA_CELDA must appear as the profile's spatial coincidence count.
        ce.setOcurrencias(3L);
        espacio.setCoincidencias(Arrays.asList(ce));
        // One trip for the entity from JUJUY to SALTA, two hours long with one leg, which the
        // profile must count as 1.
        ResultadoViajeUnificado v = new ResultadoViajeUnificado();
        v.setEntidad("1111111111");
        v.setOrigen("JUJUY");
        v.setDestino("SALTA");
        v.setInicio(LocalDateTime.of(2026, 9, 6, 10, 0));
        v.setFin(LocalDateTime.of(2026, 9, 6, 12, 0));
        v.setTramos(1);
        espacio.setViajes(Arrays.asList(v));
        r.setEspacialMovilidad(espacio);

        ResultadoSintesisAnaliticaUnificada s = ac.construir(r);
        ResultadoPerfilEntidadUnificado p = buscarPerfil(s, "1111111111");
        exigir(p != null && p.getRelacionesDirectas() == 1L,
                "El perfil debía incorporar relaciones directas calculadas por 8C2.");
        // The temporal count of 2 comes from ocurrencias, not from the number of coincidence rows,
        // which is 1.
        exigir(p.getCoincidenciasTemporales() == 2L && p.getCoincidenciasEspaciales() == 3L,
                "El perfil debía incorporar resultados de 8C3/8C4.");
        exigir(p.getViajes() == 1L, "El perfil debía incorporar viajes relevantes.");
        ok++;
    }

    /**
     * The shared configuration sets the other-sources universe, includes every other source and
     * sets a minimum recurrence of 2. Each call returns a new object, so a scenario that attaches
     * findings cannot affect another.
     */
    private static ResultadoAnalisisUnificado base() {
        ResultadoAnalisisUnificado r = new ResultadoAnalisisUnificado();
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(UniversoDatosAnalisis.OTRAS_FUENTES);
        c.setIncluirTodasFuentesOtras(true);
        c.setRecurrenciaMinima(2);
        r.setConfiguracion(c);
        return r;
    }

    /**
     * Builds a known subscriber whose principal key and single known number both use "AR:" plus
     * the given number.
     */
    private static EntidadAnalitica abonado(long id, String numero, String alias) {
        EntidadAnalitica e = new EntidadAnalitica();
        e.setIdAbonado(id);
        e.setNumeroPrincipal(numero);
        e.setAliasDescriptivo(alias);
        e.setClavePrincipal("AR:" + numero);
        e.agregarNumeroConocido("AR:" + numero, numero);
        return e;
    }

    /**
     * Builds a general-repository call record. The event id is also used as the ordering value,
     * the raw numbers fill the normalized fields, and the coordinates are fixed.
     */
    private static RegistroAnaliticoUnificado general(long idEvento, long idAbonado,
            String a, String b, String fecha, String celda, String localidad, String provincia) {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        r.setIdEvento(idEvento);
        r.setOrden(idEvento);
        r.setNumeroA(a);
        r.setOrigenNormalizado(a);
        r.setNumeroB(b);
        r.setDestinoNormalizado(b);
        r.setFechaHora(fecha);
        r.setTipoAnalitico(TipoEventoAnalisis.LLAMADA);
        r.setCelda(celda);
        r.setLocalidad(localidad);
        r.setProvincia(provincia);
        r.setLatitud("-34.60");
        r.setLongitud("-58.38");
        // This is the record's only link to a subscriber id; the other-sources builder sets none.
        r.agregarIdAbonadoRelacionado(idAbonado);
        return r;
    }

    /**
     * Builds an other-sources call record identified by source id and record id, with the record
     * id also used as the ordering value. The file name is "FUENTE " plus the source id, the same
     * form as the context "FUENTE 1" used in the temporal finding.
     */
    private static RegistroAnaliticoUnificado otra(long fuente, long registro,
            String a, String b, String fecha, String celda, String localidad, String provincia) {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        r.setIdFuenteOtra(fuente);
        r.setIdRegistroOtraFuente(registro);
        r.setOrden(registro);
        r.setNumeroA(a);
        r.setOrigenNormalizado(a);
        r.setNumeroB(b);
        r.setDestinoNormalizado(b);
        r.setFechaHora(fecha);
        r.setTipoAnalitico(TipoEventoAnalisis.LLAMADA);
        r.setCelda(celda);
        r.setLocalidad(localidad);
        r.setProvincia(provincia);
        r.setLatitud("-24.20");
        r.setLongitud("-65.30");
        r.setNombreArchivoFuente("FUENTE " + fuente);
        return r;
    }

    /**
     * Returns the first profile whose visible entity contains the text, or null. Matching is by
     * substring, so the scenarios pass full numbers or aliases.
     */
    private static ResultadoPerfilEntidadUnificado buscarPerfil(
            ResultadoSintesisAnaliticaUnificada s, String texto) {
        for (ResultadoPerfilEntidadUnificado p : s.getPerfiles()) {
            if (p.getEntidadVisible().contains(texto)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Throws with the given message when the condition is false. Callers test p for null on the
     * left of && in their first check, so a missing profile fails there before later checks
     * dereference it.
     */
    private static void exigir(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new IllegalStateException(mensaje);
        }
    }
}
