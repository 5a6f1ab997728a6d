/*
 * Runs the private TEMIS parser on mixed layouts, with some records on one line and others split
 * after the date. It checks type, direction, A and B numbers, the assembled cell id, the
 * duration-or-volume field and the IMSI/IMEI of the data record. It also requires an incomplete
 * line to be rejected with IllegalArgumentException. Each check goes through exigir, which counts
 * before asserting.
 */
package Testing.Importacion;

import Herramientas.AdaptadorPlanillaTEMIS_PDF;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public final class Prueba_046_R5_TemisModelos_V751 {
    private static int aserciones;

    private Prueba_046_R5_TemisModelos_V751() { }

    public static void main(String[] args) throws Exception {
        // Eight lines yield five records: the first and fourth records fit on one line, and the
        // other three have the date on its own line.
        String muestras = String.join("\n",
                "2024-07-19 19:31:11 3418000101 ENTRANTE 3518000102 939 722-07-999- No 35999999999998 LLAMADA No disponible 55491 solicitado LOCALIDAD FICTICIA MENDOZA -34.000001 -68.000001 3.74 40 10.8 63",
                "2024-07-19",
                "20:02:10 543418000101 ENTRANTE 772 159 No disponible solicitado No disponible MENSAJE 0",
                "2024-07-19",
                "20:03:10 543418000101 ENTRANTE MOVISTAR 134 No disponible solicitado No disponible MENSAJE 0",
                "2024-07-19 20:04:00 3418000101 OTROS ims 16628 722079999999991 35999999999999 DATOS No disponible 722-07-999- 9778 solicitado LOCALIDAD FICTICIA MENDOZA -34.000001 -68.000001 3.74 40 10.8 63",
                "2024-07-19",
                "20:05:00 3418000101 TRANSFERENCIA 3518000104 42 722-07-999- No 35999999999998 LLAMADA disponible 9778 solicitado LOCALIDAD FICTICIA MENDOZA -34.000001 -68.000001 3.74 40 10.8 63");
        Method parsear = AdaptadorPlanillaTEMIS_PDF.class.getDeclaredMethod("parsearRegistros", String.class);
        parsear.setAccessible(true);
        List<?> registros = (List<?>) parsear.invoke(null, muestras);
        exigir(registros.size() == 5, "Cantidad de registros: " + registros.size());
        // The expected cell id joins the prefix "722-07-999-" with the number 55491 later in the
        // line, giving "722-07-999-55491"; message records expect an empty cell id.
        comprobar(registros.get(0), "LLAMADA", "ENTRANTE", "3418000101", "3518000102", "722-07-999-55491", 939L);
        comprobar(registros.get(1), "MENSAJE", "ENTRANTE", "543418000101", "772", "", 159L);
        comprobar(registros.get(2), "MENSAJE", "ENTRANTE", "543418000101", "MOVISTAR", "", 134L);
        // The data record stores 16628 in the same bytes field that holds a call's duration, such
        // as 939 for the first record.
        comprobar(registros.get(3), "DATOS", "OTROS", "3418000101", "ims", "722-07-999-9778", 16628L);
        comprobar(registros.get(4), "LLAMADA", "TRANSFERENCIA", "3418000101", "3518000104", "722-07-999-9778", 42L);
        exigir("722079999999991".equals(leer(registros.get(3), "imsi")), "IMSI dato no conservado");
        exigir("35999999999999".equals(leer(registros.get(3), "imei")), "IMEI dato no conservado");

        try {
            // Reflection wraps whatever the parser throws in InvocationTargetException, so the
            // cause is inspected. If nothing is thrown, the AssertionError that follows is not
            // caught here, because the catch handles only InvocationTargetException.
            parsear.invoke(null, "2024-07-19 3418000101 ENTRANTE 3518000102 20 LLAMADA\n");
            throw new AssertionError("Debio rechazar trafico incompleto");
        } catch (InvocationTargetException ex) {
            exigir(ex.getCause() instanceof IllegalArgumentException, "Error esperado ante registro incompleto");
        }
        System.out.println("TEMIS multimodelo: " + aserciones + " verificaciones correctas.");
    }

    private static void comprobar(Object r, String tipo, String dir, String a, String b, String celda, long duracion)
            throws Exception {
        exigir(tipo.equals(leer(r, "tipo").toString()), "Tipo " + tipo);
        exigir(dir.equals(leer(r, "direccionEvento")), "Direccion " + dir);
        exigir(a.equals(leer(r, "ani")), "Numero A " + a);
        exigir(b.equals(leer(r, "nroB")), "Numero B " + b);
        exigir(celda.equals(leer(r, "idCelda")), "Celda " + celda);
        // Long.valueOf plus equals succeeds only if the field holds a boxed Long; an Integer with
        // the same value would not be equal.
        exigir(Long.valueOf(duracion).equals(leer(r, "bytes")), "Duracion o volumen " + duracion);
    }

    private static Object leer(Object r, String campo) throws Exception {
        Field f = r.getClass().getDeclaredField(campo);
        f.setAccessible(true);
        return f.get(r);
    }

    /**
     * Counts each assertion before checking it, so a failing check is counted too.
     */
    private static void exigir(boolean ok, String detalle) {
        aserciones++;
        if (!ok) throw new AssertionError(detalle);
    }
}
