/*
 * Feeds PDF-style TEMIS text to the private static parser of AdaptadorPlanillaTEMIS_PDF through
 * reflection. It then checks each parsed record's private fields and the origin/destination pair
 * from the private resolverOrigenDestino. The expectations encode the direction rule: ENTRANTE
 * puts the B number as origin and the A number as destination, while SALIENTE and OTROS keep A as
 * origin. exigir counts every check before asserting.
 */
package Testing.Importacion;

import Herramientas.AdaptadorPlanillaTEMIS_PDF;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class Prueba_045_R5_DireccionTemisPdf_V751 {
    /**
     * Incremented on every exigir call, including a failing one, before the assertion is raised.
     */
    private static int verificaciones = 0;

    private Prueba_045_R5_DireccionTemisPdf_V751() { }

    public static void main(String[] args) throws Exception {
        // Six records, each split over two lines: a date line, then a line starting with the time
        // and carrying the rest of the fields. The cases cover calls, messages with a numeric or
        // textual B number, and a data session whose B is a host name.
        String texto = String.join("\n",
                "2024-07-19   722-07-999- No",
                "19:31:11 3418000101 ENTRANTE 3518000102 939 722-07-999- No 35999999999998 LLAMADA disponible LOCALIDAD FICTICIA MENDOZA -34.000001 -68.000001 3.74 40 10.8 63",
                "2024-07-19   722-07-999- No",
                "20:50:21 3418000101 SALIENTE 3518000104 39 722-07-999- No 35999999999998 LLAMADA disponible LOCALIDAD FICTICIA MENDOZA -34.000001 -68.000001 3.74 40 10.8 63",
                "2024-07-10   No",
                "10:01:19 543418000101 ENTRANTE 772 159 No disponible solicitado No disponible MENSAJE 0",
                "2024-07-11   No",
                "13:14:22 543418000101 SALIENTE 42600 33 No disponible solicitado No disponible MENSAJE 1",
                "2024-07-10   No",
                "10:16:38 543418000101 ENTRANTE MOVISTAR 134 No disponible solicitado No disponible MENSAJE 0",
                "2024-07-19   722-07-998- No",
                "20:50:25 3418000101 OTROS wap.gprs.unifon.com.ar 1364 722-07-998- No 35999999999998 DATOS disponible LOCALIDAD FICTICIA MENDOZA -34.000001 -68.000001 6.9 185 10.8 63");

        // Invoked with a null receiver, so parsearRegistros must be static; setAccessible is
        // needed because it is not public.
        Method parser = AdaptadorPlanillaTEMIS_PDF.class.getDeclaredMethod("parsearRegistros", String.class);
        parser.setAccessible(true);
        List<?> eventos = (List<?>) parser.invoke(null, texto);
        // Twelve input lines must become six records, so the parser has to merge each date line
        // with the line that follows it.
        exigir(eventos.size() == 6, "Se esperaban 6 eventos TEMIS; encontrados " + eventos.size());

        // The parameter type comes from the runtime class of the first record, so lookup succeeds
        // only if that class is exactly the declared parameter type.
        Method resolver = AdaptadorPlanillaTEMIS_PDF.class.getDeclaredMethod("resolverOrigenDestino", eventos.get(0).getClass());
        resolver.setAccessible(true);
        verificar(eventos.get(0), resolver, "LLAMADA", "ENTRANTE", "3418000101", "3518000102", "3518000102", "3418000101");
        verificar(eventos.get(1), resolver, "LLAMADA", "SALIENTE", "3418000101", "3518000104", "3418000101", "3518000104");
        verificar(eventos.get(2), resolver, "MENSAJE", "ENTRANTE", "543418000101", "772", "772", "543418000101");
        verificar(eventos.get(3), resolver, "MENSAJE", "SALIENTE", "543418000101", "42600", "543418000101", "42600");
        verificar(eventos.get(4), resolver, "MENSAJE", "ENTRANTE", "543418000101", "MOVISTAR", "MOVISTAR", "543418000101");
        verificar(eventos.get(5), resolver, "DATOS", "OTROS", "3418000101",
                "wap.gprs.unifon.com.ar", "3418000101", "wap.gprs.unifon.com.ar");

        System.out.println("TEMIS PDF direccion y contraparte: " + verificaciones + " comprobaciones OK");
    }

    /**
     * Checks type, direction and both numbers as parsed, then the pair returned by the resolver.
     */
    private static void verificar(Object registro, Method resolver, String tipo, String direccion,
            String numeroA, String numeroB, String origenEsperado, String destinoEsperado) throws Exception {
        Object valorTipo = leer(registro, "tipo");
        // Compared through toString so that tipo may be an enum or another non-String value.
        exigir(valorTipo != null && tipo.equals(valorTipo.toString()), "Tipo incorrecto: " + valorTipo + " / esperado " + tipo);
        exigir(direccion.equals(leer(registro, "direccionEvento")), "Direccion incorrecta para " + tipo);
        exigir(numeroA.equals(leer(registro, "ani")), "Nro A modificado al extraer " + tipo);
        exigir(numeroB.equals(leer(registro, "nroB")), "Nro B incorrecto en " + tipo + " " + direccion
                + ": " + leer(registro, "nroB"));
        // Index 0 holds the origin and index 1 the destination.
        String[] extremos = (String[]) resolver.invoke(null, registro);
        exigir(origenEsperado.equals(extremos[0]), "Origen incorrecto para " + tipo + " " + direccion);
        exigir(destinoEsperado.equals(extremos[1]), "Destino incorrecto para " + tipo + " " + direccion);
    }

    /**
     * getDeclaredField looks only at the record's own class, so an inherited field would not be
     * found.
     */
    private static Object leer(Object objeto, String campo) throws Exception {
        Field f = objeto.getClass().getDeclaredField(campo);
        f.setAccessible(true);
        return f.get(objeto);
    }

    private static void exigir(boolean correcto, String mensaje) {
        verificaciones++;
        if (!correcto) throw new AssertionError(mensaje);
    }
}
