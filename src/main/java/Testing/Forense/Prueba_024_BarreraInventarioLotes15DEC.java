/*
 * Exercises the batch inventory barrier with motivo strings for two random UUID batches. An empty
 * list, a started-then-confirmed batch and two interleaved confirmed batches pass. A batch only
 * started, one ending FALLIDO, a second unconfirmed batch or a malformed UUID must be rejected;
 * case 7 shows the latest state per batch decides.
 */
package Testing.Forense;

import Servicios.ContratoInventarioLoteForense15DEC;

import java.util.List;
import java.util.UUID;

public final class Prueba_024_BarreraInventarioLotes15DEC {
    /**
     * Passes only if exigirConfirmados throws IllegalStateException mentioning BARRERA or
     * inválido; any other message is rethrown. The AssertionError on normal return is not caught,
     * being no IllegalStateException.
     */
    private static void debeRechazar(List<String> l) {
        try {
            ContratoInventarioLoteForense15DEC.exigirConfirmados(l);
            throw new AssertionError("Debía bloquearse: " + l);
        } catch (IllegalStateException esperado) {
            if (!esperado.getMessage().contains("BARRERA")
                    && !esperado.getMessage().contains("inválido")) throw esperado;
        }
    }

    public static void main(String[] args) {
        String a = UUID.randomUUID().toString();
        String b = UUID.randomUUID().toString();
        String ai = ContratoInventarioLoteForense15DEC.motivo(a, "INICIADO");
        String ac = ContratoInventarioLoteForense15DEC.motivo(a, "CONFIRMADO");
        String af = ContratoInventarioLoteForense15DEC.motivo(a, "FALLIDO");
        String bi = ContratoInventarioLoteForense15DEC.motivo(b, "INICIADO");
        String bc = ContratoInventarioLoteForense15DEC.motivo(b, "CONFIRMADO");

        // 1: sin evidencia lógica.
        ContratoInventarioLoteForense15DEC.exigirConfirmados(List.of());
        // 2: solo inicio.
        debeRechazar(List.of(ai));
        // 3: último estado FALLIDO.
        debeRechazar(List.of(ai, af));
        // 4: CONFIRMADO válido.
        ContratoInventarioLoteForense15DEC.exigirConfirmados(List.of(ai, ac));
        // 5: un segundo lote iniciado y sin confirmar.
        debeRechazar(List.of(ai, ac, bi));
        // 6: dos lotes con confirmación.
        ContratoInventarioLoteForense15DEC.exigirConfirmados(List.of(ai, bi, ac, bc));
        // 7: fallo después de confirmación no vuelve a ser confirmado.
        debeRechazar(List.of(ai, ac, af));
        // 8: valor malformado.
        debeRechazar(List.of("LOTE_UUID=no-es-un-uuid;ESTADO=CONFIRMADO"));

        System.out.println("15DE-C OK: 8/8 contratos de estados persistentes.");
    }
}
