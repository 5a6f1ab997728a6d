/*
 * Drives a ContextoLoteImportacion through its phases with a single source and checks progress and
 * log text at each stage, throwing IllegalStateException at the first mismatch. The calls must
 * come in this order. The source is added and completed, giving 100 %. The final association is
 * started once, which holds progress at 99 %. Then the analysis summary is recorded, the
 * association is completed and the batch is finalized, giving 100 % again. The text log built last
 * must contain the association section and the count of assigned relations.
 */
package Testing.Importacion;

import Modelo.ContextoLoteImportacion;
import Modelo.EntradaMonitorImportacion;

import java.io.File;

/**
 * Prueba autónoma de la máquina de fases del monitor asociado al lote.
 */
public class Prueba_003_AsociacionFinalLote_V751 {
    public static void main(String[] args) {
        ContextoLoteImportacion contexto = new ContextoLoteImportacion("AGREGAR", false);
        contexto.configurarComportamientoLoteRecursivo(true, true, true);
        contexto.setIdEventoMaximoInicial(1234);

        // With this as the only source, completing it is what brings overall progress to 100 %
        // before the final phase starts.
        EntradaMonitorImportacion entrada = contexto.agregarFuente(new File("fuente_prueba.xlsx"), "LIBRO BELDELOR");
        entrada.completar(250, "Fuente completada.");

        if (contexto.calcularProgresoGeneral() != 100) {
            throw new IllegalStateException("Antes de iniciar la asociación final el lote debe estar en 100 %.");
        }
        // Acts as a one-shot guard: true on the first call, and the immediate repeat below must
        // return false.
        if (!contexto.iniciarAsociacionFinalSiCorresponde()) {
            throw new IllegalStateException("La asociación final debía poder iniciarse una sola vez.");
        }
        if (contexto.iniciarAsociacionFinalSiCorresponde()) {
            throw new IllegalStateException("La asociación final no puede iniciarse dos veces.");
        }
        // Starting the final phase holds progress at 99 % even though every source is complete.
        if (contexto.calcularProgresoGeneral() != 99) {
            throw new IllegalStateException("Mientras la asociación final esté pendiente el monitor debe quedar en 99 %.");
        }

        // 100 pending events and 4 candidates must be readable back unchanged through the getters.
        contexto.actualizarAnalisisAsociacionFinal(100, 4, "Esperando decisión del operador.");
        if (contexto.getEventosPendientesAsociacionFinal() != 100 || contexto.getCandidatosAsociacionFinal() != 4) {
            throw new IllegalStateException("El resumen del análisis final no quedó registrado.");
        }

        // The 75 here must reappear as "Relaciones asignadas: 75" in the text log, and finalizar
        // is what lifts progress back to 100 %.
        contexto.completarAsociacionFinal(75, "Asociación final completada.");
        contexto.finalizar();
        if (contexto.calcularProgresoGeneral() != 100) {
            throw new IllegalStateException("Después de finalizar el lote el monitor debe quedar en 100 %.");
        }

        String registro = contexto.construirRegistroTexto();
        if (!registro.contains("ASOCIACION FINAL DE ABONADOS") || !registro.contains("Relaciones asignadas: 75")) {
            throw new IllegalStateException("El registro TXT no contiene el resultado de la asociación final.");
        }

        System.out.println("RESULTADO: PRUEBA HF29 SUPERADA");
        System.out.println("Progreso retenido en 99 % hasta la asociación final: SI");
        System.out.println("Inicio único de la fase final: SI");
        System.out.println("Registro TXT incluye la asociación final: SI");
    }
}
