/*
 * Runs three console checks of the analysis layer, each returning a boolean that main counts, and
 * fails with an AssertionError unless all three pass. The first calls a private service method
 * through reflection to see whether 64 explicitly listed sources switch relational aggregation to
 * disk. The second feeds same-cell observations to the spatial mobility service and compares the
 * reported historic total with the closed-form pair count while the retained detail stays bounded.
 * The third builds a star-shaped network, renders it, and scans the pixels for a tall canvas and a
 * strongly red pixel. The checks share no state.
 */
package Testing.Redes;

import Herramientas.GeneradorGraficosAnalisis;

import Modelo.Analisis.AristaRedAnaliticaUnificada;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.FamiliaAnalisisSeleccionable;
import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.ObservacionEspacialUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.TipoVinculoRedUnificada;
import Modelo.Analisis.UniversoDatosAnalisis;

import Servicios.ServicioAnalisisEspacialMovilidadUnificado;
import Servicios.ServicioAnalisisUnificado;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Pruebas 8C13G1 - Memoria y desplazamiento RED.
 *
 * Instancia servicios/modelos/generador y valida el modo relacional en disco
 * invocando por reflexión el método privado del servicio.
 */
public final class Prueba_030_RendimientoMemoriaRed_V751 {

    /**
     * Each check prints its own status line before main tallies it, so a false result from one
     * check does not stop the later ones; an exception thrown inside a check does abort the run.
     */
    public static void main(String[] args) throws Exception {
        int ok = 0;
        if (probarModoRelacionalDisco()) ok++;
        if (probarConteoHistoricoSinExplosionDePares()) ok++;
        if (probarRedJerarquicaScrollableYObjetivo()) ok++;

        System.out.println("HF38 PARTE 8C13G1 - RESULTADO: " + ok + "/3 OK");
        // The literal 3 here and in the summary line must match the number of checks called above,
        // or the tally fails even when every check passes.
        if (ok != 3) {
            throw new AssertionError("Fallaron pruebas 8C13G1");
        }
    }

    /**
     * Builds a configuration restricted to other sources and the relations family with ids 1 to
     * 64, then asks the service's private debeUsarRelacionalEnDisco for its decision.
     */
    private static boolean probarModoRelacionalDisco() throws Exception {
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(UniversoDatosAnalisis.OTRAS_FUENTES);
        c.setFamiliasAnalisis(EnumSet.of(FamiliaAnalisisSeleccionable.RELACIONES));

        // 64 fuentes explícitas deben activar el modo de agregación en disco.
        List<Long> fuentes = new ArrayList<Long>();
        for (long i = 1; i <= 64; i++) {
            fuentes.add(Long.valueOf(i));
        }
        c.setIdsFuentesOtras(fuentes);
        c.setIncluirTodasFuentesOtras(false);

        ServicioAnalisisUnificado servicio = new ServicioAnalisisUnificado();
        // getDeclaredMethod needs the exact parameter type, so renaming the private method or
        // changing its signature throws NoSuchMethodException and aborts main instead of counting
        // a failure.
        Method m = ServicioAnalisisUnificado.class
                .getDeclaredMethod("debeUsarRelacionalEnDisco", ConfiguracionUniversoAnalitico.class);
        // Required because the method is private; without it invoke throws IllegalAccessException.
        m.setAccessible(true);
        // Boolean.TRUE.equals turns a null or non-Boolean return into false instead of failing on
        // unboxing.
        boolean r = Boolean.TRUE.equals(m.invoke(servicio, c));
        imprimir(r, "gran volumen OTRAS activa agregación relacional en TEMP SQLite");
        return r;
    }

    /**
     * Builds 1200 observations from source 1 that all share one cell string and differ in record
     * id, order, time and A-number, and expects every unordered pair to be counted as a same-cell
     * coincidence.
     */
    private static boolean probarConteoHistoricoSinExplosionDePares() {
        ConfiguracionUniversoAnalitico c = new ConfiguracionUniversoAnalitico();
        c.setUniversoDatos(UniversoDatosAnalisis.OTRAS_FUENTES);
        c.setIncluirTodasFuentesOtras(true);
        c.setTodoPeriodo(true);

        int n = 1200; // n(n-1)/2 = 719.400 coincidencias si se materializaran.
        List<ObservacionEspacialUnificada> observaciones = new ArrayList<ObservacionEspacialUnificada>();
        for (int i = 0; i < n; i++) {
            ObservacionEspacialUnificada o = new ObservacionEspacialUnificada();
            o.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
            o.setIdFuenteOtra(1L);
            o.setIdRegistroOtraFuente(i + 1L);
            o.setOrden(i + 1L);
            // Splits i into hours, minutes and seconds, so i = 3661 would give 01:01:01; with n =
            // 1200 the hour stays 00 and the times run from 00:00:00 to 00:19:59, all distinct.
            o.setFechaHora(String.format("2026-09-01T%02d:%02d:%02d", (i / 3600) % 24,
                    (i / 60) % 60, i % 60));
            // Zero-padding i to seven digits gives each observation its own ten-character number,
            // e.g. i = 42 yields 2610000042.
            o.setNumeroA("261" + String.format("%07d", i));
            o.setCelda("CELDA-X");
            observaciones.add(o);
        }

        ResultadoEspacialMovilidadUnificado r = new ServicioAnalisisEspacialMovilidadUnificado()
                .analizarObservaciones(c, Collections.emptyList(),
                        observaciones, true, false, false);
        // The cast applies to n before multiplying, so the product is computed in long; for n =
        // 1200 it is 1200 × 1199 / 2.
        long esperado = (long) n * (n - 1L) / 2L;
        // Passes only if the reported total equals the exact pair count, the result flags
        // memory-bounded processing, and no more than 1000 coincidence details were kept, so the
        // total cannot come from a stored list of every pair.
        boolean ok = r.getCoincidenciasEspacialesHistoricasMismaCeldaTotales() == esperado
                && r.isProcesamientoAcotadoPorMemoria()
                && r.getCoincidenciasEspacialesHistoricas().size() <= 1000;
        imprimir(ok, "conteo histórico exacto conserva total y acota sólo detalle retenido");
        return ok;
    }

    /**
     * Builds a star network: one root flagged as query root and known subscriber with degree 39,
     * plus 39 depth-one leaves, each joined to the root by a direct-communication edge whose count
     * is the leaf index i.
     */
    private static boolean probarRedJerarquicaScrollableYObjetivo() {
        ResultadoRedMultirrelacionalUnificada red = new ResultadoRedMultirrelacionalUnificada();
        List<NodoRedAnaliticaUnificada> nodos = new ArrayList<NodoRedAnaliticaUnificada>();
        List<AristaRedAnaliticaUnificada> aristas = new ArrayList<AristaRedAnaliticaUnificada>();
        NodoRedAnaliticaUnificada raiz = new NodoRedAnaliticaUnificada();
        raiz.setClave("ROOT");
        raiz.setEtiqueta("OBJETIVO");
        raiz.setRaizConsulta(true);
        raiz.setAbonadoConocido(true);
        raiz.setGrado(39);
        nodos.add(raiz);

        for (int i = 1; i < 40; i++) {
            NodoRedAnaliticaUnificada n = new NodoRedAnaliticaUnificada();
            n.setClave("N" + i);
            n.setEtiqueta("261000" + i);
            n.setProfundidadConsulta(1);
            n.setGrado(1);
            nodos.add(n);

            AristaRedAnaliticaUnificada a = new AristaRedAnaliticaUnificada();
            a.setClaveA("ROOT");
            a.setClaveB("N" + i);
            a.setEntidadA("OBJETIVO");
            a.setEntidadB(n.getEtiqueta());
            a.setCantidad(TipoVinculoRedUnificada.COMUNICACION_DIRECTA, i);
            aristas.add(a);
        }

        red.setNodos(nodos);
        red.setAristas(aristas);
        red.setNodosTotales(nodos.size());
        red.setAristasTotales(aristas.size());

        // Rendered at 1120 by 500; scroll only holds if the generator returns a canvas taller than
        // the requested 500 pixels.
        ImageIcon icono = GeneradorGraficosAnalisis.generarRedRelacional(red, 1120, 500);
        boolean scroll = icono != null && icono.getIconHeight() > 500;
        boolean objetivoRojo = false;
        // Pixels can only be read when the icon wraps a BufferedImage; otherwise objetivoRojo
        // stays false and the check fails.
        if (icono != null && icono.getImage() instanceof BufferedImage) {
            BufferedImage im = (BufferedImage) icono.getImage();
            // Samples every second row and column, about a quarter of the pixels; break only
            // leaves the inner loop, so the outer condition stops the scan once a red pixel is
            // found.
            for (int y = 0; y < im.getHeight() && !objetivoRojo; y += 2) {
                for (int x = 0; x < im.getWidth(); x += 2) {
                    int rgb = im.getRGB(x, y);
                    int rr = (rgb >> 16) & 255;
                    int gg = (rgb >> 8) & 255;
                    int bb = rgb & 255;
                    // A pixel counts as red when its red channel exceeds 140 and beats both green
                    // and blue by more than 35, e.g. (200,100,100) passes while (150,130,120) does
                    // not.
                    if (rr > 140 && rr > gg + 35 && rr > bb + 35) {
                        objetivoRojo = true;
                        break;
                    }
                }
            }
        }

        boolean ok = scroll && objetivoRojo;
        imprimir(ok, "red por niveles genera lienzo desplazable y distingue OBJETIVO");
        return ok;
    }

    private static void imprimir(boolean ok, String texto) {
        System.out.println((ok ? "[ OK ] " : "[ FALLÓ ] ") + texto);
    }
}
