/*
 * Checks that ServicioMarcadoresTraficoGeneral.modoParaImportacion maps a type and cell pair to
 * SMS, GPRS or LLAMADAS. When given three source-file paths as arguments, it also scans their text
 * for required calls and literals. exigir raises on failure and counts only passes, so the final
 * line prints n/n.
 */
package Testing.Importacion;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * QA de R5: entrega modo SMS desde normalizacion de origen y persistencia.
 */
public final class Prueba_047_R5_PersistenciaTipoTraficoTEMIS_V751 {
    private static int verificaciones = 0;

    private Prueba_047_R5_PersistenciaTipoTraficoTEMIS_V751() { }

    /**
     * Traced from the expectations: MENSAJE and "SMS ENTRANTE" map to SMS and DATOS to GPRS. With
     * an empty type the cell decides: "CELDA-SMS" gives SMS, while "B-11003-2023" falls back to
     * LLAMADAS.
     */
    public static void main(String[] args) throws Exception {
        verificar("SMS", "", "SMS");
        verificar("MENSAJE", "", "SMS");
        verificar("SMS ENTRANTE", "", "SMS");
        verificar("DATOS", "", "GPRS");
        verificar("GPRS", "", "GPRS");
        verificar("LLAMADA", "", "LLAMADAS");
        verificar("", "B-11003-2023", "LLAMADAS");
        verificar("", "CELDA-SMS", "SMS");

        // The source checks run only with three or more arguments, and their order matters:
        // args[0] is the file holding the method bodies, args[1] the adapter and args[2] the
        // analyzer.
        if (args.length >= 3) {
            String pantalla = leer(Path.of(args[0]));
            // The slice runs from the method signature to the next separator comment. The check is
            // a plain substring match on source text, not on compiled behaviour.
            String cuerpoMetodo = entre(pantalla,
                    "private String determinarModoOperacionFilaAdaptada(",
                    "/* =========================================================");
            exigir(cuerpoMetodo.contains("ServicioMarcadoresTraficoGeneral.modoParaImportacion("),
                    "El adaptador de filas debe emplear el clasificador compartido");
            String prevalidacion = entre(pantalla,
                    "private List<EventoCelda> convertirFilasAdaptadasAEventos(",
                    "private String resolverTipoFuenteAsistidaExterna(");
            exigir(prevalidacion.contains("evento.setModoOperacion("),
                    "Prevalidacion debe conservar el modo del evento");
            // The slice ends where convertirFilasAdaptadasAEventos begins, so that method must
            // appear after crearEventosAdaptadosParaPersistencia in the file, or entre fails.
            String guardado = entre(pantalla,
                    "private List<EventoCelda> crearEventosAdaptadosParaPersistencia(",
                    "private List<EventoCelda> convertirFilasAdaptadasAEventos(");
            exigir(guardado.contains("determinarModoOperacionFilaAdaptada(fila)"),
                    "Guardado directo debe conservar el modo de la fila");
            String adaptador = leer(Path.of(args[1]));
            exigir(adaptador.contains("TipoEvento.MENSAJE) fs.tipo = \"SMS\""),
                    "TEMIS debe entregar SMS en filas de MENSAJE");
            String analitico = leer(Path.of(args[2]));
            exigir(analitico.contains("esSmsDeclarado(modo)"),
                    "El analizador debe reconocer modo SMS");
        }

        System.out.println("R5 TEMIS tipo trafico: OK " + verificaciones + "/" + verificaciones);
    }

    private static String leer(Path path) throws Exception {
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    /**
     * The end marker is searched only after the start string; for example, "aXbY" with "X" and "Y"
     * returns "Xb". A missing start or end throws an AssertionError naming it.
     */
    private static String entre(String texto, String inicio, String fin) {
        int i = texto.indexOf(inicio);
        if (i < 0) throw new AssertionError("No se encontro metodo: " + inicio);
        int j = texto.indexOf(fin, i + inicio.length());
        if (j < 0) throw new AssertionError("No se encontro fin: " + fin);
        return texto.substring(i, j);
    }

    private static void verificar(String tipo, String celda, String esperado) {
        String actual = Servicios.ServicioMarcadoresTraficoGeneral.modoParaImportacion(tipo, celda);
        exigir(esperado.equals(actual), "Tipo " + tipo + ", celda " + celda
                + ": esperado " + esperado + " / real " + actual);
    }

    /**
     * Throws before incrementing, so the counter counts only passed checks.
     */
    private static void exigir(boolean condicion, String descripcion) {
        if (!condicion) throw new AssertionError(descripcion);
        verificaciones++;
    }
}
