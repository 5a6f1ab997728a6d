/*
 * Checks, by reading three service sources as text, that the unified analytic PDF report keeps the
 * expected universe traversal, record identities, integrity checks and forensic statement.
 * ejecutar reads all three files and then runs five test methods in order. Each method tests
 * several conditions with exigir, which throws AssertionError on the first miss, and calls pasar
 * once at its end. The summary line reports how many of the five methods completed.
 */
package Testing.Forense;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Prueba_019_ReporteAnaliticoIntegralForense_V751 {

    /**
     * Incremented only by pasar; it reaches 5 only when all five methods finish, because any
     * failing condition aborts the run.
     */
    private int ok;

    public static void main(String[] args) throws Exception {
        // The first argument, when given, is the folder holding Servicios; otherwise the current
        // directory is used.
        Path raiz=args.length==0?Path.of("."):Path.of(args[0]);
        new Prueba_019_ReporteAnaliticoIntegralForense_V751().ejecutar(raiz);
    }

    private void ejecutar(Path raiz) throws Exception {
        String generador=leer(raiz.resolve("Servicios/GeneradorReporteAnaliticoUnificadoPDF.java"));
        String paquete=leer(raiz.resolve("Servicios/ServicioPaqueteAnaliticoUnificado.java"));
        String constancia=leer(raiz.resolve("Servicios/ConstanciaForenseReporteAnalitico.java"));
        prueba1UniversoExacto(generador);
        prueba2IdentidadesYCampos(generador);
        prueba3IntegridadDura(generador);
        prueba4ConstanciaForense(constancia,generador);
        prueba5CadenaExistente(paquete);
        System.out.println("HF40 PARTE 5F - PDF INTEGRAL / CONSTANCIA FORENSE: "+ok+"/5 OK");
    }

    private void prueba1UniversoExacto(String g){
        exigir(g.contains("servicioUniverso.recorrer("),"El anexo no usa la puerta única del universo.");
        exigir(g.contains("resultado.getConfiguracion()"),"El anexo no reutiliza la configuración efectiva.");
        // The literal includes the spaces around the equals sign, so reformatting the constant
        // declaration makes this condition fail.
        exigir(g.contains("LOTE_ANEXO_REGISTROS = 80"),"El anexo perdió el procesamiento acotado por lotes.");
        pasar("1. Anexo integral usa el mismo universo/filtros y lotes de 80");
    }

    private void prueba2IdentidadesYCampos(String g){
        // The escaped quotes match the string concatenation as written in the generator source,
        // for example "G:" + valorId(r.getIdEvento()).
        exigir(g.contains("\"G:\" + valorId(r.getIdEvento())"),"Falta identidad G:id_evento.");
        exigir(g.contains("\"O:\" + valorId(r.getIdFuenteOtra()) + \":\" + valorId(r.getIdRegistroOtraFuente())"),"Falta identidad O:id_fuente:id_registro.");
        // The Empresa check is limited to the row-building method's text and lowercased, so any
        // casing of the word is caught there. Mentions elsewhere in the generator are allowed.
        String fila=recorte(g,"static List<String> construirFilaRegistroAnexo","static String referenciaVisible");
        exigir(!fila.toLowerCase().contains("empresa"),"Empresa reapareció como campo visible en el anexo.");
        exigir(fila.contains("getImei()") && fila.contains("getImsi()") && fila.contains("getIp()"),"Faltan identidades técnicas en el anexo.");
        pasar("2. Identidad real G/O y datos técnicos sin reintroducir Empresa");
    }

    private void prueba3IntegridadDura(String g){
        exigir(g.contains("AcumuladorIntegridadAnaliticaUnificada"),"No se recalcula la huella durante el anexo.");
        // Looks for the exact comparison text between the walked record count and the expected
        // count.
        exigir(g.contains("total[0] != esperados"),"No se controla el recuento integral.");
        exigir(g.contains("equalsIgnoreCase(seguro(verificada.getSha256()))"),"No se compara el SHA-256 del recorrido.");
        exigir(g.contains("El PDF no se emitirá como íntegro"),"Falta rechazo explícito de emisión incompleta.");
        pasar("3. Recuento y SHA-256 impiden documentar un universo cambiado/incompleto");
    }

    private void prueba4ConstanciaForense(String c,String g){
        exigir(c.contains("verificarIntegridadDatasetSesionActiva"),"No se controla integridad forense antes de documentar.");
        exigir(c.contains("getOperadorNombreApellido") && c.contains("getNumeroCausaExpediente") && c.contains("getAutoridadRequirente") && c.contains("getOficioRequerimiento"),"La constancia no identifica suficientemente la actuación/sesión.");
        exigir(c.contains("getHashOperaciones") && c.contains("getHashConfiguracionSha256"),"Faltan huellas de cadena/configuración forense.");
        // This condition reads the generator rather than the statement class, tying the statement
        // to a numbered section of the PDF.
        exigir(g.contains("12. Constancia de integración con sesión forense"),"La constancia no se incorpora al PDF.");
        pasar("4. PDF incorpora identificación e integridad de la sesión forense activa");
    }

    private void prueba5CadenaExistente(String p){
        // The three following conditions check that the output still passes through the existing
        // export preparation and atomic result registration.
        exigir(p.contains("ConstanciaForenseReporteAnalitico.capturar()"),"El servicio no captura la constancia antes de generar el PDF.");
        exigir(p.contains("trazabilidad.prepararExportacion("),"Se perdió la preparación de exportación forense existente.");
        exigir(p.contains("trazabilidad.registrarResultadosAtomicos"),"Se perdió el registro atómico PDF/XLSX en la cadena forense.");
        exigir(p.contains("ANEXO_REGISTROS_PDF=COMPLETO_Y_VERIFICADO"),"La operación forense no deja constancia del anexo integral.");
        pasar("5. La salida sigue usando la cadena forense existente, sin cadena paralela");
    }

    private void pasar(String texto){ok++; System.out.println("[ OK ] "+texto);}
    private static void exigir(boolean condicion,String mensaje){ if(!condicion) throw new AssertionError(mensaje); }
    private static String leer(Path archivo) throws Exception { return Files.readString(archivo,StandardCharsets.UTF_8); }
    /**
     * The end search starts one character after the start (or at 0 when the start is missing). A
     * missing start returns an empty string, and a missing end returns everything from the start
     * to the end of the text.
     */
    private static String recorte(String texto,String desde,String hasta){int a=texto.indexOf(desde), b=texto.indexOf(hasta,Math.max(0,a+1)); if(a<0) return ""; return b<0?texto.substring(a):texto.substring(a,b);}
}
