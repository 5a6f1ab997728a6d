/*
 * Checks that the unified spatial analysis and the composite-pattern builder agree on five small
 * scenarios of phone numbers seen together at the same cell. Each check builds a fresh
 * configuration and observation list with the helpers at the bottom. It runs those observations
 * through ServicioAnalisisEspacialMovilidadUnificado, sometimes passes the spatial result on to
 * ServicioPatronesCompuestosUnificado, and asserts on the output. exigir throws on the first unmet
 * condition, which stops the run. pasar counts each check that returns, and the tally is printed
 * at the end.
 */
package Testing.Analisis;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ObservacionEspacialUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoMovilidadConjuntaUnificada;
import Modelo.Analisis.ResultadoPatronesCompuestosUnificado;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoRelacionalUnificado;
import Modelo.Analisis.TipoPatronCompuestoUnificado;
import Modelo.Analisis.UniversoDatosAnalisis;

import Servicios.ServicioAnalisisEspacialMovilidadUnificado;
import Servicios.ServicioPatronesCompuestosUnificado;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Prueba_017_MovilidadConjuntaPatrones_V751 {

    /**
     * Both services are built once and reused by all five checks; no observation list or
     * configuration is shared between checks.
     */
    private final ServicioAnalisisEspacialMovilidadUnificado espacial = new ServicioAnalisisEspacialMovilidadUnificado();
    private final ServicioPatronesCompuestosUnificado compuestos = new ServicioPatronesCompuestosUnificado();
    /**
     * Incremented only by pasar; because a failed exigir throws before pasar and before the
     * summary line, a printed summary always reads 5/5.
     */
    private int ok;

    public static void main(String[] args) { new Prueba_017_MovilidadConjuntaPatrones_V751().ejecutar(); }

    private void ejecutar() {
        probarMovilidadConjuntaDosLugares();
        probarMismaZonaNoSeConvierteEnViajeConjunto();
        probarRelacionMasMovilidadCorrelacionada();
        probarGrupoDeTresIdentidades();
        probarIncorporacionPosteriorAlGrupo();
        System.out.println("HF38 PARTE 8C5 - MOVILIDAD CONJUNTA Y PATRONES: " + ok + "/5 OK");
    }

    private void probarMovilidadConjuntaDosLugares() {
        ConfiguracionUniversoAnalitico cfg = cfg();
        List<ObservacionEspacialUnificada> obs = new ArrayList<ObservacionEspacialUnificada>();
        agregarPar(obs, "5491111111111", "5492222222222", "12/09/2026 06:00:00", "JUJ-1", "San Salvador de Jujuy", "Jujuy", -24.1858, -65.2995, 1L);
        agregarPar(obs, "5491111111111", "5492222222222", "12/09/2026 18:00:00", "BUE-1", "Buenos Aires", "Buenos Aires", -34.6037, -58.3816, 10L);
        // An empty list is passed as the second argument, so the observations are the only data
        // analysed.
        ResultadoEspacialMovilidadUnificado r = espacial.analizarObservaciones(cfg, Collections.emptyList(), obs);
        exigir(r.getMovilidadConjunta().size() == 1, "Debe detectarse una trayectoria espacial correlacionada.");
        ResultadoMovilidadConjuntaUnificada m = r.getMovilidadConjunta().get(0);
        exigir(m.getLugaresDistintos() >= 2 && m.getTransicionesCompartidas() >= 1, "La movilidad conjunta debe conservar lugares y transición compartida.");
        pasar("Movilidad conjunta en dos lugares");
    }

    private void probarMismaZonaNoSeConvierteEnViajeConjunto() {
        ConfiguracionUniversoAnalitico cfg = cfg();
        List<ObservacionEspacialUnificada> obs = new ArrayList<ObservacionEspacialUnificada>();
        // Both pairs use the same cell and coordinates four hours apart, so there are two
        // co-presences but no change of place.
        agregarPar(obs, "5491111111111", "5492222222222", "12/09/2026 06:00:00", "JUJ-1", "San Salvador de Jujuy", "Jujuy", -24.1858, -65.2995, 20L);
        agregarPar(obs, "5491111111111", "5492222222222", "12/09/2026 10:00:00", "JUJ-1", "San Salvador de Jujuy", "Jujuy", -24.1858, -65.2995, 30L);
        ResultadoEspacialMovilidadUnificado r = espacial.analizarObservaciones(cfg, Collections.emptyList(), obs);
        exigir(r.getMovilidadConjunta().isEmpty(), "Repetir co-presencia en el mismo lugar no debe convertirse en movilidad conjunta.");
        // An empty relational result means there are no direct relations, so the finding the check
        // expects is the variant without a direct relation.
        ResultadoPatronesCompuestosUnificado p = compuestos.construir(new ResultadoRelacionalUnificado(), r, 2, 10);
        exigir(p.getHallazgos().stream().anyMatch(h -> h.getTipo() == TipoPatronCompuestoUnificado.COPRESENCIA_RECURRENTE_SIN_RELACION_DIRECTA), "La co-presencia recurrente en un solo lugar debe permanecer como hallazgo distinto.");
        pasar("Co-presencia recurrente no se confunde con viaje conjunto");
    }

    private void probarRelacionMasMovilidadCorrelacionada() {
        ConfiguracionUniversoAnalitico cfg = cfg();
        List<ObservacionEspacialUnificada> obs = new ArrayList<ObservacionEspacialUnificada>();
        agregarPar(obs, "5491111111111", "5492222222222", "12/09/2026 06:00:00", "JUJ-1", "San Salvador de Jujuy", "Jujuy", -24.1858, -65.2995, 40L);
        agregarPar(obs, "5491111111111", "5492222222222", "12/09/2026 18:00:00", "BUE-1", "Buenos Aires", "Buenos Aires", -34.6037, -58.3816, 50L);
        ResultadoEspacialMovilidadUnificado r = espacial.analizarObservaciones(cfg, Collections.emptyList(), obs);
        ResultadoRelacionDirectaUnificada relacion = new ResultadoRelacionDirectaUnificada();
        // The relation links the same two numbers as the observations; its first and last
        // timestamps enclose both co-presences (before the first, after the second).
        relacion.setClaveA("AR:1111111111");
        relacion.setClaveB("AR:2222222222");
        relacion.setEntidadA("5491111111111");
        relacion.setEntidadB("5492222222222");
        relacion.setRegistros(7);
        relacion.setPrimera(LocalDateTime.of(2026, 9, 12, 5, 45));
        relacion.setUltima(LocalDateTime.of(2026, 9, 12, 18, 10));
        ResultadoRelacionalUnificado rel = new ResultadoRelacionalUnificado();
        rel.setRelacionesDirectas(Collections.singletonList(relacion));
        ResultadoPatronesCompuestosUnificado p = compuestos.construir(rel, r, 2, 10);
        // Requires the combined finding to carry the 7 records set on the relation, proving the
        // relation's data reaches the composite finding.
        exigir(p.getHallazgos().stream().anyMatch(h -> h.getTipo() == TipoPatronCompuestoUnificado.RELACION_Y_MOVILIDAD_CORRELACIONADA && h.getRelacionesDirectas() == 7), "La relación directa y la trayectoria compartida deben combinarse en un hallazgo explicable.");
        pasar("Relación directa + movilidad correlacionada");
    }

    private void probarGrupoDeTresIdentidades() {
        ConfiguracionUniversoAnalitico cfg = cfg();
        List<ObservacionEspacialUnificada> obs = new ArrayList<ObservacionEspacialUnificada>();
        // Each trio places three numbers at one cell at offsets of 0, 1 and 2 minutes; bases 60
        // and 80 give ids 60 to 62 and 80 to 82, so no ids collide.
        agregarTrio(obs, "12/09/2026 06:00:00", "JUJ-1", "San Salvador de Jujuy", "Jujuy", -24.1858, -65.2995, 60L);
        agregarTrio(obs, "12/09/2026 18:00:00", "BUE-1", "Buenos Aires", "Buenos Aires", -34.6037, -58.3816, 80L);
        ResultadoEspacialMovilidadUnificado r = espacial.analizarObservaciones(cfg, Collections.emptyList(), obs);
        ResultadoPatronesCompuestosUnificado p = compuestos.construir(new ResultadoRelacionalUnificado(), r, 2, 10);
        // Requires the first group returned to contain all three numbers, so the pairwise links
        // must be merged into one component rather than left as separate pairs.
        exigir(!p.getGrupos().isEmpty() && p.getGrupos().get(0).getMiembros().size() == 3, "Tres identidades con enlaces de movilidad correlacionada deben formar un componente grupal.");
        pasar("Grupo de movilidad correlacionada");
    }

    private void probarIncorporacionPosteriorAlGrupo() {
        ConfiguracionUniversoAnalitico cfg = cfg();
        List<ObservacionEspacialUnificada> obs = new ArrayList<ObservacionEspacialUnificada>();
        // The third number is absent from the first place and only appears with the other two from
        // the second place onward, which is the later joining the check looks for.
        agregarPar(obs, "5491111111111", "5492222222222", "12/09/2026 06:00:00", "JUJ-1", "San Salvador de Jujuy", "Jujuy", -24.1858, -65.2995, 100L);
        agregarTrio(obs, "12/09/2026 18:00:00", "BUE-1", "Buenos Aires", "Buenos Aires", -34.6037, -58.3816, 120L);
        agregarTrio(obs, "13/09/2026 12:00:00", "USH-1", "Ushuaia", "Tierra del Fuego", -54.8019, -68.3030, 140L);
        ResultadoEspacialMovilidadUnificado r = espacial.analizarObservaciones(cfg, Collections.emptyList(), obs);
        ResultadoPatronesCompuestosUnificado p = compuestos.construir(new ResultadoRelacionalUnificado(), r, 2, 10);
        // Matches case-insensitively on the substring, so any wording in the dynamics text
        // containing it passes.
        exigir(!p.getGrupos().isEmpty() && p.getGrupos().get(0).getDinamica().toLowerCase().contains("incorpora"), "La dinámica grupal debe señalar una identidad que comienza a coincidir más tarde.");
        pasar("Incorporación posterior dentro de un componente de movilidad");
    }

    /**
     * Every check uses this configuration: other-sources universe with all such sources, a
     * 10-minute time window and a minimum recurrence of 2; the one- and two-minute offsets used
     * below are smaller than that window.
     */
    private ConfiguracionUniversoAnalitico cfg() { ConfiguracionUniversoAnalitico cfg = new ConfiguracionUniversoAnalitico(); cfg.setUniversoDatos(UniversoDatosAnalisis.OTRAS_FUENTES); cfg.setIncluirTodasFuentesOtras(true); cfg.setVentanaTemporalMinutos(10); cfg.setRecurrenciaMinima(2); return cfg; }

    /**
     * Adds two observations at the same place: number a at fecha with id base, and number b one
     * minute later with id base + 1, so callers must space bases at least 2 apart.
     */
    private void agregarPar(List<ObservacionEspacialUnificada> destino, String a, String b, String fecha, String celda, String localidad, String provincia, double lat, double lon, long base) {
        destino.add(otra(base, a, fecha, celda, localidad, provincia, lat, lon));
        destino.add(otra(base + 1, b, sumarMinuto(fecha), celda, localidad, provincia, lat, lon));
    }

    /**
     * Same as agregarPar for three fixed numbers at offsets 0, 1 and 2 minutes with ids base to
     * base + 2; bases must be at least 3 apart.
     */
    private void agregarTrio(List<ObservacionEspacialUnificada> destino, String fecha, String celda, String localidad, String provincia, double lat, double lon, long base) {
        destino.add(otra(base, "5491111111111", fecha, celda, localidad, provincia, lat, lon));
        destino.add(otra(base + 1, "5492222222222", sumarMinuto(fecha), celda, localidad, provincia, lat, lon));
        destino.add(otra(base + 2, "5493333333333", sumarDosMinutos(fecha), celda, localidad, provincia, lat, lon));
    }

    /**
     * Every observation comes from the same other source (id 1) and uses its id as both record id
     * and order. The number fills both numeroA and the normalised origin, and coordinates are
     * stored as text via Double.toString. The fixed coverage values (radius 5, azimuth 0, opening
     * 360) describe a full circle.
     */
    private ObservacionEspacialUnificada otra(long id, String numero, String fecha, String celda, String localidad, String provincia, double lat, double lon) {
        ObservacionEspacialUnificada o = new ObservacionEspacialUnificada();
        o.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES); o.setIdFuenteOtra(1L); o.setIdRegistroOtraFuente(id); o.setOrden(id); o.setNumeroA(numero); o.setOrigenNormalizado(numero); o.setDescripcionFuente("FUENTE PRUEBA"); o.setFechaHora(fecha); o.setCelda(celda); o.setLocalidad(localidad); o.setProvincia(provincia); o.setLatitud(Double.toString(lat)); o.setLongitud(Double.toString(lon)); o.setRadioCobertura("5"); o.setAzimut("0"); o.setAperturaHorizontal("360");
        return o;
    }

    /**
     * Parses and reformats with the same pattern, so the result keeps the input's format; input in
     * any other format throws DateTimeParseException.
     */
    private String sumarMinuto(String fecha) { DateTimeFormatter f = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"); return LocalDateTime.parse(fecha, f).plusMinutes(1).format(f); }
    private String sumarDosMinutos(String fecha) { DateTimeFormatter f = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"); return LocalDateTime.parse(fecha, f).plusMinutes(2).format(f); }
    /**
     * Throwing rather than returning false ends the whole run at the first failed check.
     */
    private void exigir(boolean condicion, String mensaje) { if (!condicion) throw new IllegalStateException(mensaje); }
    private void pasar(String nombre) { ok++; System.out.println("[ OK ] " + nombre); }
}
