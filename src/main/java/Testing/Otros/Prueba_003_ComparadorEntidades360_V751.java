/*
 * Runs five scenarios against the entity comparison service, each building two phone-number
 * entities and reading their single comparison result. The scenarios cover a direct network edge,
 * a two-hop path, records close only in time, records in the same cell far apart in time, and
 * records close in time in the same cell with a shared IMEI. Helpers build the entities, the
 * unified records and the service call with fixed arguments. The same number normalizer keys both
 * the entities and the edge endpoints so that they match, and main stops at the first failing
 * scenario.
 */
package Testing.Otros;

import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoAristaRedSocial360;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.TipoIdentificadorEntidad360;

import Servicios.NormalizadorNumeroAbonado;
import Servicios.ServicioComparadorEntidades360;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Prueba_003_ComparadorEntidades360_V751 {
    /**
     * One shared normalizer, so entity number keys and edge endpoint keys are produced the same
     * way and can be matched.
     */
    private static final NormalizadorNumeroAbonado N = new NormalizadorNumeroAbonado();
    /**
     * Counts scenarios that returned without throwing; probar increments it after each run.
     */
    private static int ok;
    public static void main(String[] args){
        probar("relación directa", Prueba_003_ComparadorEntidades360_V751::testDirecta);
        probar("relación indirecta multisalto", Prueba_003_ComparadorEntidades360_V751::testIndirecta);
        probar("coincidencia sólo temporal", Prueba_003_ComparadorEntidades360_V751::testTemporal);
        probar("coincidencia sólo espacial histórica", Prueba_003_ComparadorEntidades360_V751::testEspacial);
        probar("espacio-temporal + identidad técnica", Prueba_003_ComparadorEntidades360_V751::testEspacioTemporalTecnica);
        // The success line prints only when all five scenarios were counted.
        if(ok!=5)throw new AssertionError("HF38 8C10A incompleto: "+ok+"/5");
        System.out.println("HF38 PARTE 8C10A - COMPARADOR X<->Y: 5/5 OK");
    }
    private static void testDirecta(){
        ResultadoEntidad360 a=entidad("X1","111"), b=entidad("X2","222");
        ResultadoRedSocialMultisalto360 red=new ResultadoRedSocialMultisalto360();
        ResultadoAristaRedSocial360 ar=new ResultadoAristaRedSocial360();
        // A single edge between the two keys carries 4 records, split as 3 general and 1 from
        // other sources; the direct relation count must equal those 4 records, with a hop count of
        // 1.
        ar.setClaveA(N.normalizar("111"));ar.setClaveB(N.normalizar("222"));ar.setEntidadA("X1");ar.setEntidadB("X2");ar.setRegistros(4L);ar.setGeneral(3L);ar.setOtrasFuentes(1L);
        red.setAristas(Collections.singletonList(ar));
        ResultadoComparacionEntidades360 r=comparar(Arrays.asList(a,b),red,Collections.emptyList());
        assertTrue(r.tieneRelacionDirecta()&&r.getRelacionesDirectas()==4L&&r.getSaltosRelacion()==1,"directa incorrecta");
    }
    private static void testIndirecta(){
        ResultadoEntidad360 a=entidad("X1","111"), b=entidad("X3","333");
        ResultadoRedSocialMultisalto360 red=new ResultadoRedSocialMultisalto360();
        // X1 and X3 have no direct edge; the path 111 to 222 to 333 goes through X2, so two hops
        // and a path string containing an arrow are expected.
        ResultadoAristaRedSocial360 a1=new ResultadoAristaRedSocial360();a1.setClaveA(N.normalizar("111"));a1.setClaveB(N.normalizar("222"));a1.setEntidadA("X1");a1.setEntidadB("X2");a1.setRegistros(1L);
        ResultadoAristaRedSocial360 a2=new ResultadoAristaRedSocial360();a2.setClaveA(N.normalizar("222"));a2.setClaveB(N.normalizar("333"));a2.setEntidadA("X2");a2.setEntidadB("X3");a2.setRegistros(1L);
        red.setAristas(Arrays.asList(a1,a2));
        ResultadoComparacionEntidades360 r=comparar(Arrays.asList(a,b),red,Collections.emptyList());
        assertTrue(r.tieneRelacionIndirecta()&&r.getSaltosRelacion()==2&&r.getCaminoRelacion().contains("→"),"indirecta incorrecta");
    }
    private static void testTemporal(){
        ResultadoEntidad360 a=entidad("X1","111"), b=entidad("X2","222");
        // The two records are five minutes apart and have empty cells, so one temporal coincidence
        // is expected with no space-time match and no spatial context.
        List<RegistroAnaliticoUnificado> regs=Arrays.asList(reg(1L,"111","13/09/2026 10:00:00",""),reg(2L,"222","13/09/2026 10:05:00",""));
        ResultadoComparacionEntidades360 r=comparar(Arrays.asList(a,b),null,regs);
        assertTrue(r.getCoincidenciasTemporales()==1L&&r.getCoincidenciasEspacioTemporales()==0L&&r.getContextosEspacialesTotales()==0,"temporal incorrecta");
    }
    private static void testEspacial(){
        ResultadoEntidad360 a=entidad("X1","111"), b=entidad("X2","222");
        // Both records share cell C1 but are two hours apart, so one same-cell context is expected
        // without any space-time coincidence.
        List<RegistroAnaliticoUnificado> regs=Arrays.asList(reg(1L,"111","13/09/2026 10:00:00","C1"),reg(2L,"222","13/09/2026 12:00:00","C1"));
        ResultadoComparacionEntidades360 r=comparar(Arrays.asList(a,b),null,regs);
        assertTrue(r.getContextosEspacialesMismaCelda()==1&&r.getCoincidenciasEspacioTemporales()==0L,"espacial histórica incorrecta");
    }
    private static void testEspacioTemporalTecnica(){
        // Both entities get the same IMEI, and their records share cell C1 four minutes apart, so
        // the pair must count as a space-time match, a same-cell match and a shared IMEI.
        ResultadoEntidad360 a=entidad("X1","111"), b=entidad("X2","222");a.agregarImei("356789012345678");b.agregarImei("356789012345678");
        List<RegistroAnaliticoUnificado> regs=Arrays.asList(reg(1L,"111","13/09/2026 10:00:00","C1"),reg(2L,"222","13/09/2026 10:04:00","C1"));
        ResultadoComparacionEntidades360 r=comparar(Arrays.asList(a,b),null,regs);
        assertTrue(r.getCoincidenciasEspacioTemporales()==1L&&r.getCoincidenciasMismaCelda()==1L&&r.getImeiCompartidos().contains("356789012345678"),"espacio-tiempo/técnica incorrecta");
    }
    /**
     * Builds a fresh service per call, passes fixed numeric and flag arguments, and requires
     * exactly one result because two entities form a single pair.
     */
    private static ResultadoComparacionEntidades360 comparar(List<ResultadoEntidad360> e,ResultadoRedSocialMultisalto360 red,List<RegistroAnaliticoUnificado> regs){ServicioComparadorEntidades360 s=new ServicioComparadorEntidades360();List<ResultadoComparacionEntidades360> r=s.compararRegistros(e,red,10,true,120,regs);if(r.size()!=1)throw new AssertionError("se esperaba un par");return r.get(0);}
    /**
     * Builds an MSISDN entity whose only number key is the normalized number, with the raw number
     * kept as the original query.
     */
    private static ResultadoEntidad360 entidad(String visible,String numero){ResultadoEntidad360 e=new ResultadoEntidad360();e.setConsultaOriginal(numero);e.setEntidadVisible(visible);e.setTipo(TipoIdentificadorEntidad360.MSISDN);e.agregarClaveNumero(N.normalizar(numero));return e;}
    /**
     * Builds an other-sources record from source 1 whose id also serves as its order; the raw
     * number fills both the A number and the normalized origin.
     */
    private static RegistroAnaliticoUnificado reg(long id,String numero,String fecha,String celda){RegistroAnaliticoUnificado r=new RegistroAnaliticoUnificado();r.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);r.setIdFuenteOtra(1L);r.setIdRegistroOtraFuente(id);r.setOrden(id);r.setFechaHora(fecha);r.setNumeroA(numero);r.setOrigenNormalizado(numero);r.setCelda(celda);return r;}
    /**
     * Prints OK or FALLO for each scenario; on failure it rethrows, so main ends there and the
     * remaining scenarios do not run.
     */
    private static void probar(String n,Runnable r){try{r.run();ok++;System.out.println("[OK] "+n);}catch(Throwable t){System.out.println("[FALLO] "+n+": "+t.getMessage());throw t;}}
    private static void assertTrue(boolean c,String m){if(!c)throw new AssertionError(m);}
}
