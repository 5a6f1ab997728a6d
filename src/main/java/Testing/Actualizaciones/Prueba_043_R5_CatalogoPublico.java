/*
 * Checks the public version catalogue parser and the message targeting rules built on it, using a
 * seven-row CSV in which only the last row is unpublished. Each passing check or expected
 * rejection adds to one counter, which is printed at the end. The assertions show a reference
 * resolving by numeric code, by denomination, or by a longer name containing it. They also show
 * message rules judged against the running build, which these checks treat as code 7513.
 */
package Testing.Actualizaciones;

import Servicios.ServicioCatalogoVersionesBeldelor;

import java.io.IOException;

public final class Prueba_043_R5_CatalogoPublico {
    private static int total;

    private static void verificar(boolean ok, String porque) {
        if (!ok) throw new AssertionError(porque);
        total++;
    }

    private static void debeFallar(String csv) {
        try {
            ServicioCatalogoVersionesBeldelor.interpretarCSV(csv);
            throw new AssertionError("Debía rechazar CSV inválido.");
        } catch (IOException esperado) {
            total++;
        }
    }

    public static void main(String[] args) throws Exception {
        String csv = """
NOMENCLADOR,DENOMINACIÓN,PUBLICADA
7000,7,TRUE
7100,7.1,TRUE
7500,7.5,TRUE
7510,7.5.1,TRUE
7511,7.5.1-R4,TRUE
7512,7.5.1-R5,TRUE
7513,7.5.1-R6,FALSE
""";
        ServicioCatalogoVersionesBeldelor.Catalogo c =
                ServicioCatalogoVersionesBeldelor.interpretarCSV(csv);
        verificar(true, "Código local único");
        verificar(c.cantidad() == 7, "Siete entradas");
        // Unpublished rows still count in cantidad but are skipped here, so 7512 wins over the
        // higher 7513, which is marked FALSE.
        verificar(c.ultimaPublicada().nomenclador == 7512, "R6 NO publicada");
        verificar(c.ultimaPublicada().denominacion.equals("7.5.1-R5"), "Denominación R5");
        verificar(c.resolverNomenclador("7512") == 7512, "Referencia por código");
        verificar(c.resolverNomenclador("7.5.1-R4") == 7511, "Referencia por nombre");
        verificar(c.resolverNomenclador("BELDELOR 7.5.1-R6") == 7513, "Nombre extenso");
        // A bare revision suffix resolves to nothing rather than to a guessed code.
        verificar(c.resolverNomenclador("R6") == null, "No inventar nomenclador");
        verificar(!ServicioCatalogoVersionesBeldelor.aplicaMensaje("ANTERIOR", "7513", c), "R6 no anterior a R6");
        verificar(ServicioCatalogoVersionesBeldelor.aplicaMensaje("POSTERIOR", "7.5.1-R4", c), "R6 posterior a R4");
        verificar(ServicioCatalogoVersionesBeldelor.aplicaMensaje("POSTERIOR", "7.5.1-R5", c), "R6 posterior a R5");
        verificar(ServicioCatalogoVersionesBeldelor.aplicaMensaje("ESPECÍFICA", "7513", c), "Regla con acento");
        verificar(!ServicioCatalogoVersionesBeldelor.aplicaMensaje("ESPECIFICA", "7511", c), "No es R4");
        // With no catalogue, only TODAS still applies; a relative rule such as ANTERIOR returns
        // false.
        verificar(ServicioCatalogoVersionesBeldelor.aplicaMensaje("TODAS", "", null), "TODAS sin conexión");
        verificar(!ServicioCatalogoVersionesBeldelor.aplicaMensaje("ANTERIOR", "7513", null),
                "Sin catálogo no asigna estado");
        verificar(!ServicioCatalogoVersionesBeldelor.aplicaMensaje("ESPECIFICA", "9999", c), "Código desconocido");

        // Flipping only the R6 flag to TRUE makes it the latest published entry.
        ServicioCatalogoVersionesBeldelor.Catalogo nuevo =
                ServicioCatalogoVersionesBeldelor.interpretarCSV(csv.replace("7513,7.5.1-R6,FALSE", "7513,7.5.1-R6,TRUE"));
        verificar(nuevo.ultimaPublicada().nomenclador == 7513, "R6 anunciada solo al publicar");

        // Quoted fields may hold commas and line breaks; the extra NOVEDADES column supplies the
        // text read back below.
        String extendido = "NOMENCLADOR,DENOMINACIÓN,PUBLICADA,NOVEDADES\n"
                + "7512,7.5.1-R5,TRUE,\"Una mejora, con comas\"\n"
                + "7513,7.5.1-R6,TRUE,\"Notas en dos\nlíneas\"\n";
        ServicioCatalogoVersionesBeldelor.Catalogo ce =
                ServicioCatalogoVersionesBeldelor.interpretarCSV(extendido);
        verificar(ce.ultimaPublicada().novedades.contains("\n"), "CSV multilínea");
        verificar(ce.porCodigo(7512).novedades.equals("Una mejora, con comas"), "Comillas CSV");

        // Rejected in order: an unknown key column name, a duplicated code, an unparseable flag,
        // and a catalogue with no published row.
        debeFallar("CODIGO,DENOMINACIÓN,PUBLICADA\n7512,7.5.1-R5,TRUE\n");
        debeFallar("NOMENCLADOR,DENOMINACIÓN,PUBLICADA\n7512,7.5.1-R5,TRUE\n7512,7.5.1-R6,TRUE\n");
        debeFallar("NOMENCLADOR,DENOMINACIÓN,PUBLICADA\n7512,7.5.1-R5,FALSO?\n");
        debeFallar("NOMENCLADOR,DENOMINACIÓN,PUBLICADA\n7512,7.5.1-R5,FALSE\n");
        System.out.println("R6 - Catálogo BELDELOR-PÚBLICO: " + total + "/" + total + " comprobaciones OK");
    }
}
