/*
 * Checks by reflection that the map preview panel still exposes its nested capture-representation
 * type, its visible-representation snapshot method and its progressive route limit setter. It then
 * builds a two-row trip detail document to confirm how each row derives its visible identity, and
 * parses the combined export format text. Every check goes through verificar, which throws on the
 * first failure, so the closing line is printed only when all six checks pass.
 */
package Testing.Analisis;

import Modelo.DocumentoDetalleViajeAnalitico;

import Servicios.ServicioExportacionDetalleViajeAnalitico;

import java.lang.reflect.Method;

/**
 * Verificación HF40, Parte 1C1.
 *
 * <p>Confirma la disponibilidad del reproductor progresivo del mapa
 * analítico y del snapshot documental de captura.</p>
 */
public final class Prueba_011_CorreccionesMapaAnalitico_V751 {

    public static void main(String[] args) throws Exception {
        int ok = 0;
        // Looking the panel and its members up by name moves the check to run time: a missing
        // class or method surfaces as the exception from Class.forName or getMethod, which main
        // lets propagate.
        Class<?> mapa = Class.forName("Vista_Previa.map.MapaPreviewPanel");
        Class<?> representacion =
                Class.forName("Vista_Previa.map.MapaPreviewPanel$RepresentacionVisibleCaptura");
        verificar(representacion != null, "Debe existir RepresentacionVisibleCaptura");
        ok++;
        Method snapshot = mapa.getMethod("obtenerRepresentacionesVisiblesCaptura");
        verificar(snapshot != null, "Debe existir el snapshot documental de captura");
        ok++;
        Method limite = mapa.getMethod("setLimiteRecorridoAnalitico", int.class);
        verificar(limite != null, "Debe conservarse el reproductor progresivo del recorrido");
        ok++;

        DocumentoDetalleViajeAnalitico d = new DocumentoDetalleViajeAnalitico();
        DocumentoDetalleViajeAnalitico.Fila g = new DocumentoDetalleViajeAnalitico.Fila();
        g.setIdEvento(17L);
        g.setOrigenDatos("GENERAL");
        g.setSecuencia(1);
        d.agregarFila(g);
        DocumentoDetalleViajeAnalitico.Fila o = new DocumentoDetalleViajeAnalitico.Fila();
        o.setIdFuente(7L);
        o.setIdRegistro(88L);
        o.setOrigenDatos("OTRAS FUENTES");
        o.setSecuencia(2);
        d.agregarFila(o);
        // A general row is keyed by its event id (G:17), while an other-source row combines source
        // id and record id (O:7:88); the two checks add 2 to ok, for a final count of 6.
        verificar("G:17".equals(g.getIdentidadVisible()), "GENERAL debe usar id_evento");
        verificar("O:7:88".equals(o.getIdentidadVisible()), "OTRAS debe usar id_fuente + id_registro");
        ok += 2;

        verificar(ServicioExportacionDetalleViajeAnalitico.Formato.desdeTexto("PDF + XLSX")
                == ServicioExportacionDetalleViajeAnalitico.Formato.PDF_Y_XLSX,
                "Debe existir salida PDF + XLSX");
        ok++;
        System.out.println("HF40 PARTE 1C1 - MAPA ANALITICO: OK | comprobaciones=" + ok);
    }

    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) throw new IllegalStateException(mensaje);
    }
}
