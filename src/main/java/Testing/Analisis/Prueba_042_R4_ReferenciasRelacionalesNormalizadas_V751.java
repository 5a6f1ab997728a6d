/*
 * Reaches four private methods of ServicioReferenciasContextualesAnaliticas by reflection and
 * checks how they match raw records against normalized identity keys. Each method is invoked with
 * a null target, so all four must be static. Records are built from raw numbers, and the cases
 * cover the 549-to-AR rule, both orders of a pair, a leading zero, short NUM numbers,
 * pre-normalized keys and the INT prefix for numbers written with "+". One case checks the shared
 * normalizer's equivalence directly.
 */
package Testing.Analisis;

import Modelo.Analisis.RegistroAnaliticoUnificado;

import Servicios.NormalizadorNumeroAbonado;
import Servicios.ServicioReferenciasContextualesAnaliticas;

import java.lang.reflect.Method;

public final class Prueba_042_R4_ReferenciasRelacionalesNormalizadas_V751 {

    private int pruebas;
    private final Method directa;
    private final Method contacto;
    private final Method entidad;
    private final Method clave;

    /**
     * getDeclaredMethod needs the exact name and parameter types, so renaming any of these methods
     * or changing its parameters fails construction with NoSuchMethodException. setAccessible
     * lifts the private access check so the calls below can be made.
     */
    public Prueba_042_R4_ReferenciasRelacionalesNormalizadas_V751()
            throws Exception {
        Class<?> servicio = ServicioReferenciasContextualesAnaliticas.class;
        directa = servicio.getDeclaredMethod("coincideParDirecto",
            RegistroAnaliticoUnificado.class, String.class, String.class);
        contacto = servicio.getDeclaredMethod("coincideContactoEntidades",
            RegistroAnaliticoUnificado.class, String.class, String.class);
        entidad = servicio.getDeclaredMethod("coincideEntidad",
            RegistroAnaliticoUnificado.class, String.class);
        clave = servicio.getDeclaredMethod("claveEntidad", String.class);
        directa.setAccessible(true);
        contacto.setAccessible(true);
        entidad.setAccessible(true);
        clave.setAccessible(true);
    }

    public static void main(String[] args) throws Exception {
        new Prueba_042_R4_ReferenciasRelacionalesNormalizadas_V751()
            .ejecutar();
    }

    private void comprobar(boolean correcto, String mensaje) {
        if (!correcto) {
            throw new AssertionError(mensaje);
        }
        pruebas++;
    }

    /**
     * The wrappers unbox a Boolean or cast a String; an exception thrown inside a target arrives
     * wrapped in InvocationTargetException and aborts the run.
     */
    private boolean esDirecta(RegistroAnaliticoUnificado r, String a,
            String b) throws Exception {
        return (Boolean) directa.invoke(null, r, a, b);
    }

    private boolean esContacto(RegistroAnaliticoUnificado r, String n,
            String propietarios) throws Exception {
        return (Boolean) contacto.invoke(null, r, n, propietarios);
    }

    private boolean esEntidad(RegistroAnaliticoUnificado r, String n)
            throws Exception {
        return (Boolean) entidad.invoke(null, r, n);
    }

    private String clave(String n) throws Exception {
        return (String) clave.invoke(null, n);
    }

    private RegistroAnaliticoUnificado registro(String a, String b, long id) {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setIdEvento(id);
        r.setNumeroA(a);
        r.setNumeroB(b);
        return r;
    }

    private void ejecutar() throws Exception {
        NormalizadorNumeroAbonado normalizador =
            new NormalizadorNumeroAbonado();

        RegistroAnaliticoUnificado uno =
            registro("5491100000000", "5493511110000", 1L);
        // Links the record to subscriber 5, which the contact checks match through the owners
        // string "ABONADO:5" and reject for "ABONADO:6".
        uno.agregarIdAbonadoRelacionado(5L);
        // Example: "5491100000000" drops the 549 prefix and becomes "AR:1100000000", and a key
        // that already has the AR: prefix passes through unchanged.
        comprobar("AR:1100000000".equals(clave("5491100000000")),
            "Numero con prefijo 549 debe normalizarse a AR.");
        comprobar("AR:1100000000".equals(clave("AR:1100000000")),
            "La clave AR no debe perder su dominio.");
        comprobar(normalizador.sonEquivalentes("11 00000000", "5491100000000"),
            "El contrato del normalizador compartido debe mantenerse.");
        comprobar(esDirecta(uno, "AR:1100000000", "AR:3511110000"),
            "Par AR equivalente a numeros originales 549.");
        comprobar(esDirecta(uno, "AR:3511110000", "AR:1100000000"),
            "La relacion directa es no direccionada.");
        comprobar(!esDirecta(uno, "AR:1100000001", "AR:3511110000"),
            "Numeros diferentes no pueden unificarse.");
        comprobar(esContacto(uno, "AR:3511110000", "ABONADO:5"),
            "Contacto exclusivo de un abonado con numero 549.");
        comprobar(!esContacto(uno, "AR:3511110000", "ABONADO:6"),
            "No deben asignarse contactos a un abonado ajeno.");
        comprobar(esEntidad(uno, "AR:1100000000"),
            "La identidad AR debe encontrarse por participacion en el evento.");
        comprobar(esEntidad(uno, "AR:3511110000"),
            "La contraparte del evento debe ser resoluble.");

        // "5490123456789" must keep its leading zero after the prefix, giving "AR:0123456789".
        RegistroAnaliticoUnificado dos =
            registro("5491122223333", "5490123456789", 15L);
        comprobar(esDirecta(dos, "AR:0123456789", "AR:1122223333"),
            "Contacto con cero inicial y formato 549.");
        // Visible forms without a prefix, including one with a space, must resolve to the same
        // keys as the stored 549 numbers.
        comprobar(esDirecta(dos, "0123456789", "11 22223333"),
            "Representaciones visibles deben mapear a igual clave.");
        comprobar(!esDirecta(dos, "0123456788", "11 22223333"),
            "No se debe confundir un ultimo digito diferente.");

        // "541520" is expected under the NUM: class and not AR:, and a key differing only in its
        // last digit must not match.
        RegistroAnaliticoUnificado tres =
            registro("5491100000000", "541520", 10L);
        comprobar(esDirecta(tres, "AR:1100000000", "NUM:541520"),
            "Contacto corto NUM debe conservar su clase de identidad.");
        comprobar(!esDirecta(tres, "AR:1100000000", "NUM:541521"),
            "Contactos cortos diferentes no son equivalentes.");

        // Both raw numbers are empty, so this match can come only from the origin and destination
        // keys already stored on the record.
        RegistroAnaliticoUnificado cuatro = registro("", "", 20L);
        cuatro.setOrigenNormalizado("AR:1100000000");
        cuatro.setDestinoNormalizado("NUM:541520");
        comprobar(esDirecta(cuatro, "AR:1100000000", "NUM:541520"),
            "Se deben privilegiar las claves ya normalizadas del registro.");

        // "+59899123456" must resolve only to "INT:59899123456"; the same digits under NUM: are
        // rejected.
        RegistroAnaliticoUnificado cinco =
            registro("+59899123456", "5491100000000", 21L);
        comprobar(esDirecta(cinco, "INT:59899123456", "AR:1100000000"),
            "La clave internacional no debe confundirse con AR.");
        comprobar(!esDirecta(cinco, "NUM:59899123456", "AR:1100000000"),
            "Un prefijo internacional explicito no equivale a NUM.");

        // Passed and total are the same value, because any failure throws before this line is
        // reached.
        System.out.println("R4: OK " + pruebas + "/" + pruebas
            + " comprobaciones del resolvedor relacional normalizado.");
    }
}
