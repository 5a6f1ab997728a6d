/*
 * Runs six checks against an import batch context and the association dialog, each on its own
 * ContextoLoteImportacion that it ends with finalizar. Two checks start a thread that calls
 * obtenerModoEfectivo and prove that the call stays blocked until the context is either confirmed
 * or cancelled. The others first start the context through nuevoContexto and then inspect either
 * the locked policy or the decision that solicitar returns for a two-candidate analysis. comprobar
 * is the shared assertion: it counts passes in ok and stops the run at the first failure.
 */
package Testing.Abonados;

import Controladores.DialogoAsignacionAbonadosImportacion;

import Modelo.Abonado;
import Modelo.ContextoLoteImportacion;

import Servicios.ServicioAsociacionAsistidaImportacion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class Prueba_010_PoliticaAsociacionMonitor_V751 {

    /**
     * Counts the comprobar calls that passed; only comprobar increments it, and a failure throws,
     * so main prints the total only when every check held.
     */
    private static int ok;

    private Prueba_010_PoliticaAsociacionMonitor_V751() {
    }

    public static void main(String[] args) throws Exception {
        // Set before any AWT or Swing class is used, so the graphics environment starts headless
        // while solicitar is called with a null parent.
        System.setProperty("java.awt.headless", "true");

        probarPuertaInicio();
        probarPoliticaInmutableTrasInicio();
        probarRegistradosAutomaticos();
        probarCoincidentesAutomaticos();
        probarSoloGeneral();
        probarCancelacionAntesInicio();

        System.out.println();
        System.out.println("HF36 OK: " + ok + "/18");
    }

    private static void probarPuertaInicio() throws Exception {
        ContextoLoteImportacion contexto
                = new ContextoLoteImportacion("REEMPLAZAR", false);
        AtomicReference<String> modo = new AtomicReference<>();

        Thread hilo = new Thread(
                () -> modo.set(contexto.obtenerModoEfectivo()),
                "HF36-PRUEBA-INICIO");

        hilo.start();
        // The 120 ms pause gives a non-blocking obtenerModoEfectivo ample time to return; the
        // thread still being alive afterwards is what shows that the call waits for the start.
        Thread.sleep(120L);

        comprobar(hilo.isAlive(),
                "El lote espera antes de obtener el modo efectivo.");
        comprobar(!contexto.isInicioConfirmado(),
                "El contexto nace preparado pero no iniciado.");

        // The policy is set before confirmarInicioImportacion because, as
        // probarPoliticaInmutableTrasInicio asserts, configurarPoliticaAsociacionAbonados returns
        // false once the start is confirmed.
        contexto.configurarPoliticaAsociacionAbonados(
                ContextoLoteImportacion
                        .PoliticaAsociacionAbonados
                        .REGISTRADOS_AUTOMATICAMENTE);

        comprobar(contexto.confirmarInicioImportacion(),
                "El Monitor puede confirmar el inicio una sola vez.");

        // join waits at most 2000 ms and returns silently on timeout, so it is the isAlive check
        // below that turns a still-blocked thread into a failure.
        hilo.join(2000L);

        comprobar(!hilo.isAlive(),
                "Confirmar inicio libera inmediatamente la importación.");
        // The context was built with "REEMPLAZAR", and the value that the released thread read
        // must be that same mode.
        comprobar("REEMPLAZAR".equals(modo.get()),
                "REEMPLAZAR conserva su semántica después del Play.");

        contexto.finalizar();
    }

    private static void probarPoliticaInmutableTrasInicio() {
        ContextoLoteImportacion contexto = nuevoContexto(
                ContextoLoteImportacion
                        .PoliticaAsociacionAbonados
                        .COINCIDENTES_AUTOMATICAMENTE);

        comprobar(!contexto.configurarPoliticaAsociacionAbonados(
                ContextoLoteImportacion
                        .PoliticaAsociacionAbonados
                        .SOLO_GENERAL),
                "La política queda bloqueada después de iniciar.");

        comprobar(contexto.getPoliticaAsociacionAbonados()
                == ContextoLoteImportacion
                .PoliticaAsociacionAbonados
                .COINCIDENTES_AUTOMATICAMENTE,
                "La política confirmada no cambia durante el lote.");

        contexto.finalizar();
    }

    private static void probarRegistradosAutomaticos() {
        ContextoLoteImportacion contexto = nuevoContexto(
                ContextoLoteImportacion
                        .PoliticaAsociacionAbonados
                        .REGISTRADOS_AUTOMATICAMENTE);

        // solicitar receives a null parent, the analysis and a new empty list; the context is not
        // among its arguments, yet an automatic decision is expected without a dialog.
        ServicioAsociacionAsistidaImportacion.DecisionAsociacion decision
                = DialogoAsignacionAbonadosImportacion.solicitar(
                        null,
                        "prueba",
                        crearAnalisis(),
                        new ArrayList<>());

        // The null test sits inside comprobar, which throws on failure, so the getSelecciones
        // calls that follow never run on a null decision.
        comprobar(decision != null && !decision.isSoloGeneral(),
                "Registrados automáticos genera una decisión sin diálogo.");
        // Of the two candidates from crearAnalisis, only the first carries an existing Abonado, so
        // exactly one selection is expected, with that number.
        comprobar(decision.getSelecciones().size() == 1,
                "Registrados automáticos selecciona sólo candidatos existentes.");

        ServicioAsociacionAsistidaImportacion.SeleccionAbonado seleccion
                = decision.getSelecciones().get(0);

        comprobar("3515550101".equals(seleccion.getNumero()),
                "El candidato registrado correcto fue seleccionado.");
        comprobar(seleccion.getAlcance()
                == ServicioAsociacionAsistidaImportacion.AlcanceAsignacion.SOLO_COINCIDENCIAS,
                "Registrados automáticos nunca asigna Todo el lote.");

        contexto.finalizar();
    }

    private static void probarCoincidentesAutomaticos() {
        ContextoLoteImportacion contexto = nuevoContexto(
                ContextoLoteImportacion
                        .PoliticaAsociacionAbonados
                        .COINCIDENTES_AUTOMATICAMENTE);

        ServicioAsociacionAsistidaImportacion.DecisionAsociacion decision
                = DialogoAsignacionAbonadosImportacion.solicitar(
                        null,
                        "prueba",
                        crearAnalisis(),
                        new ArrayList<>());

        comprobar(decision != null && !decision.isSoloGeneral(),
                "Coincidentes automáticos genera una decisión sin diálogo.");
        comprobar(decision.getSelecciones().size() == 2,
                "Coincidentes automáticos incluye existentes y nuevos.");
        comprobar(decision.getSelecciones().stream().allMatch(
                selected -> selected.getAlcance()
                == ServicioAsociacionAsistidaImportacion.AlcanceAsignacion.SOLO_COINCIDENCIAS),
                "Todos los candidatos automáticos usan sólo sus filas coincidentes.");

        contexto.finalizar();
    }

    private static void probarSoloGeneral() {
        ContextoLoteImportacion contexto = nuevoContexto(
                ContextoLoteImportacion
                        .PoliticaAsociacionAbonados
                        .SOLO_GENERAL);

        ServicioAsociacionAsistidaImportacion.DecisionAsociacion decision
                = DialogoAsignacionAbonadosImportacion.solicitar(
                        null,
                        "prueba",
                        crearAnalisis(),
                        new ArrayList<>());

        comprobar(decision != null && decision.isSoloGeneral(),
                "Sólo General evita cualquier relación asistida.");
        // Under SOLO_GENERAL the decision alone carries the choice, and the context's flag for
        // skipping interactive association must remain false.
        comprobar(!contexto.isOmitirAsociacionInteractivaDuranteLote(),
                "HF36 evita disparar la asociación final histórica del lote.");

        contexto.finalizar();
    }

    private static void probarCancelacionAntesInicio() throws Exception {
        ContextoLoteImportacion contexto
                = new ContextoLoteImportacion("AGREGAR", false);
        AtomicReference<String> modo = new AtomicReference<>();

        Thread hilo = new Thread(
                () -> modo.set(contexto.obtenerModoEfectivo()),
                "HF36-PRUEBA-CANCELACION");

        hilo.start();
        Thread.sleep(100L);
        // Cancellation is requested without ever calling confirmarInicioImportacion, so only the
        // cancel path can free the waiting thread within the 2000 ms join.
        contexto.solicitarCancelacion();
        hilo.join(2000L);

        comprobar(!hilo.isAlive(),
                "Cancelar antes del Play libera la espera del lote.");
        comprobar(contexto.isCancelacionSolicitada(),
                "La cancelación previa al inicio queda registrada.");

        contexto.finalizar();
    }

    /**
     * Builds an "AGREGAR" context, sets the given policy and then confirms the start, in that
     * order; callers get a context whose policy can no longer be changed.
     */
    private static ContextoLoteImportacion nuevoContexto(
            ContextoLoteImportacion.PoliticaAsociacionAbonados politica) {
        ContextoLoteImportacion contexto
                = new ContextoLoteImportacion("AGREGAR", false);
        contexto.configurarPoliticaAsociacionAbonados(politica);
        contexto.confirmarInicioImportacion();
        return contexto;
    }

    /**
     * Builds two candidates whose index sets {0, 2, 4} and {1, 3} do not overlap and together
     * cover 0 through 4. The first is linked to an active Abonado with the same number, and the
     * second has null in that place. The automatic policies are told apart by which of these two
     * they select.
     */
    private static ServicioAsociacionAsistidaImportacion.AnalisisCandidatos crearAnalisis() {
        Abonado existente = new Abonado();
        existente.setIdAbonado(1L);
        existente.setNumeroMostrado("3515550101");
        existente.setClaveNormalizada("3515550101");
        existente.setAlias("LUCAS MOLINA");
        existente.setActivo(true);

        ServicioAsociacionAsistidaImportacion.CandidatoAbonado registrado
                = new ServicioAsociacionAsistidaImportacion.CandidatoAbonado(
                "3515550101",
                "3515550101",
                new LinkedHashSet<>(Arrays.asList(0, 2, 4)),
                2,
                1,
                existente);

        ServicioAsociacionAsistidaImportacion.CandidatoAbonado nuevo
                = new ServicioAsociacionAsistidaImportacion.CandidatoAbonado(
                "3415550102",
                "3415550102",
                new LinkedHashSet<>(Arrays.asList(1, 3)),
                0,
                2,
                null);

        List<ServicioAsociacionAsistidaImportacion.CandidatoAbonado> candidatos = Arrays.asList(registrado, nuevo);

        return new ServicioAsociacionAsistidaImportacion.AnalisisCandidatos(5, candidatos);
    }

    /**
     * Throws an AssertionError prefixed "FALLÓ: " when the condition is false; otherwise it
     * increments ok and prints the running count with the message.
     */
    private static void comprobar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError("FALLÓ: " + mensaje);
        }

        ok++;
        System.out.println("OK " + ok + " - " + mensaje);
    }
}
