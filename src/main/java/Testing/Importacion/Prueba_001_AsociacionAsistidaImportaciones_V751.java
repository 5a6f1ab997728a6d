/*
 * Runs a standalone check of assisted subscriber association on imports against a fresh SQLite
 * database built under a temporary home directory. main redirects user.home, lets
 * InicializadorBaseDatos create the schema, then ejecutarPruebas runs the scenario methods in a
 * fixed order on one shared database, so later scenarios and the final totals depend on rows left
 * by earlier ones. Each scenario drives ServicioAsociacionAsistidaImportacion or ServicioAbonados,
 * reads the tables back through small JDBC count helpers, and passes each result to comprobar,
 * which numbers every check and throws on the first false one. Events are inserted directly into
 * eventos_celda so the services receive ids of real rows.
 */
package Testing.Importacion;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Modelo.Abonado;
import Modelo.EventoCelda;
import Modelo.ImportacionDatos;

import Servicios.ServicioAbonados;
import Servicios.ServicioAsociacionAsistidaImportacion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated.
 */
public class Prueba_001_AsociacionAsistidaImportaciones_V751 {

    /**
     * Running count shared by every scenario; comprobar raises it before testing the condition, so
     * a failure message carries the number of the failing check, and main prints the final total
     * on success.
     */
    private static int comprobacionesRealizadas = 0;

    private Prueba_001_AsociacionAsistidaImportaciones_V751() {
    }

    public static void main(String[] args) {
        // Saved before redirection so the finally block can put back the real value, including the
        // case where the property was absent (null).
        String userHomeOriginal = System.getProperty("user.home");
        Path entornoPrueba = null;

        try {
            // Every run gets a new directory with this prefix, so runs never share a database.
            entornoPrueba = Files.createTempDirectory("BELDELOR-PruebaAsociacionAsistida-");

            // El acceso a datos toma el directorio home desde la propiedad de sistema;
            // redirigirlo evita tocar la base real y parte de una base vacía.
            System.setProperty("user.home", entornoPrueba.toAbsolutePath().toString());

            System.out.println("============================================================");
            System.out.println("PRUEBA AISLADA - ASOCIACION ASISTIDA DE ABONADOS");
            System.out.println("============================================================");
            System.out.println("Entorno temporal:");
            System.out.println(entornoPrueba.toAbsolutePath());
            System.out.println();

            // Esta llamada debe crear todas las tablas necesarias, incluidas
            // auditoria_operaciones y abonado_aliases.
            InicializadorBaseDatos.inicializar();

            // Everything after schema creation happens here; any failed check or SQL error leaves
            // as an exception and lands in the catch below.
            ejecutarPruebas(entornoPrueba);

            System.out.println();
            System.out.println("============================================================");
            System.out.println("RESULTADO: TODAS LAS PRUEBAS DE ASOCIACION ASISTIDA FUERON SUPERADAS");
            System.out.println("Comprobaciones realizadas: " + comprobacionesRealizadas);
            System.out.println("Base temporal conservada para inspeccion:");
            // Printed so the database left behind can be opened after the run.
            System.out.println(ConexionSQLite.obtenerRutaBaseDatos());
            System.out.println("============================================================");

        } catch (Exception e) {
            System.err.println();
            System.err.println("============================================================");
            System.err.println("RESULTADO: LA PRUEBA DE ASOCIACION ASISTIDA FALLO");
            System.err.println("============================================================");
            e.printStackTrace();
            // Rethrown wrapped so main ends abnormally instead of returning normally after a
            // failure; the finally block still runs before the exception leaves main.
            throw new RuntimeException("Fallo la prueba aislada de asociacion asistida.", e);

        } finally {
            // Se restaura la propiedad aunque la prueba falle.
            if (userHomeOriginal == null) {
                // System.setProperty rejects a null value, so an absent original property has to
                // be cleared rather than set.
                System.clearProperty("user.home");
            } else {
                System.setProperty("user.home", userHomeOriginal);
            }

            // La base temporal no se borra automáticamente. Esto permite abrirla con
            // un visor SQLite para inspeccionar exactamente los registros generados.
            if (entornoPrueba != null) {
                // Printed only when the temporary directory was actually created; the property
                // itself is restored either way.
                System.out.println();
                System.out.println("El user.home original fue restaurado.");
            }
        }
    }

    /**
     * Order matters: probarAnalisisCandidatos creates the subscriber for 2604000001 that the next
     * scenarios reuse, probarCoincidenciasYTodoElLote expects exactly one assisted audit row so
     * far, and verificarEstadoFinal expects the totals left by every earlier scenario running once
     * each.
     */
    private static void ejecutarPruebas(Path entornoPrueba) throws Exception {
        // The mode given here matches the modo_operacion "LLAMADAS" that evento and insertarEvento
        // set on every test event.
        ServicioAbonados servicioAbonados = new ServicioAbonados("LLAMADAS");

        ServicioAsociacionAsistidaImportacion servicio =
                new ServicioAsociacionAsistidaImportacion(servicioAbonados);

        // These three checks confirm the redirected home produced an empty database; otherwise the
        // absolute counts checked later, such as the audit totals, would not hold.
        comprobar(contarFilas("abonados") == 0,
                "La base temporal comienza sin abonados.");
        comprobar(contarFilas("importaciones") == 0,
                "La base temporal comienza sin importaciones.");
        comprobar(contarFilas("evento_abonado") == 0,
                "La base temporal comienza sin asignaciones.");

        probarAnalisisCandidatos(servicio, servicioAbonados);
        probarSoloGeneral(servicio, entornoPrueba);
        probarCoincidenciasYTodoElLote(servicio, entornoPrueba);
        probarReutilizacion(servicio, entornoPrueba);
        probarRechazoCoincidenciaInexistente(servicio, entornoPrueba);
        probarRollbackIntegral(servicio, entornoPrueba);
        probarControlDeOrigenAsistido(servicioAbonados);
        probarHashDeterministaCarpeta(servicio, entornoPrueba);

        verificarEstadoFinal();
    }

    /**
     * Analysis works on in-memory events without ids. Trace: 2604000001 is origin in the first and
     * third events and, written 542604000001, destination in the second, giving 3 events (2
     * origin, 1 destination); 2604000002 appears in the first two; 2604000003 only in the fourth;
     * 911 and PRIVADO yield no candidate, so there are 3 candidates for 4 events.
     */
    private static void probarAnalisisCandidatos(ServicioAsociacionAsistidaImportacion servicio,
                                                 ServicioAbonados servicioAbonados) {
        // Persisted before the analysis so the candidate for this number can report an existing
        // subscriber and expose its id_abonado.
        Abonado existente = servicioAbonados.obtenerOCrearAbonado(
                "2604000001",
                "ABONADO UNO",
                "",
                "PRUEBA_ASISTIDA"
        );

        // The first and third origins are different spellings of the same number, which is what
        // lets the analysis merge them under one key.
        List<EventoCelda> eventos = Arrays.asList(
                evento("+54 9 2604 000001", "2604000002"),
                evento("2604000002", "542604000001"),
                evento("2604000001", "PRIVADO"),
                evento("911", "2604000003")
        );

        ServicioAsociacionAsistidaImportacion.AnalisisCandidatos analisis =
                servicio.analizarCandidatos(eventos);

        ServicioAsociacionAsistidaImportacion.CandidatoAbonado candidatoUno =
                analisis.buscarPorClave("AR:2604000001");

        ServicioAsociacionAsistidaImportacion.CandidatoAbonado candidatoDos =
                analisis.buscarPorClave("AR:2604000002");

        ServicioAsociacionAsistidaImportacion.CandidatoAbonado candidatoTres =
                analisis.buscarPorClave("AR:2604000003");

        comprobar(analisis.getCantidadEventos() == 4,
                "El analisis conserva sus cuatro eventos.");
        comprobar(analisis.getCantidadCandidatos() == 3,
                "El numero corto y los textos no se tomaron como abonados.");
        comprobar(candidatoUno != null,
                "Las variantes argentinas resolvieron el primer candidato.");
        comprobar(candidatoUno.getCantidadEventos() == 3,
                "El primer candidato aparece en tres eventos.");
        comprobar(candidatoUno.getCoincidenciasOrigen() == 2,
                "El primer candidato tiene dos coincidencias en Origen.");
        comprobar(candidatoUno.getCoincidenciasDestino() == 1,
                "El primer candidato tiene una coincidencia en Destino.");
        comprobar(candidatoUno.tieneAbonadoExistente(),
                "El candidato reconoce el abonado ya persistido.");
        // Compared with equals because getIdAbonado returns an object, not a primitive.
        comprobar(candidatoUno.getAbonadoExistente().getIdAbonado()
                        .equals(existente.getIdAbonado()),
                "El candidato existente conserva el id_abonado correcto.");
        comprobar(candidatoDos != null && candidatoDos.getCantidadEventos() == 2,
                "El segundo candidato aparece en dos eventos.");
        comprobar(candidatoTres != null && candidatoTres.getCantidadEventos() == 1,
                "El tercer candidato aparece en un evento.");
        comprobar(analisis.buscarPorClave("NUM:911") == null,
                "El numero corto no aparece entre los candidatos.");
    }

    /**
     * Solo General registers the import and its source hash but must leave both events unlinked,
     * even though the two events swap origin and destination and so offer two candidate numbers.
     * Uses orden 1 and 2.
     */
    private static void probarSoloGeneral(ServicioAsociacionAsistidaImportacion servicio,
                                          Path entornoPrueba) throws Exception {
        EventoPersistido uno = insertarEvento(1, "SOLO-GENERAL-1",
                "2604000101", "2604000102");
        EventoPersistido dos = insertarEvento(2, "SOLO-GENERAL-2",
                "2604000102", "2604000101");

        List<EventoCelda> eventos = Arrays.asList(uno.evento, dos.evento);
        // The id list is aligned by position with the event list; each event's id sits at the same
        // index.
        List<Integer> ids = Arrays.asList(uno.idEvento, dos.idEvento);
        // A real file on disk is needed because the service hashes the source; its content only
        // has to differ from the other test files.
        File fuente = crearArchivo(entornoPrueba,
                "solo-general.xlsx", "SOLO-GENERAL");

        ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida resultado =
                servicio.registrarAsociacion(
                        fuente,
                        fuente.getName(),
                        "PLANILLA_BELDELOR_XLSX",
                        eventos,
                        ids,
                        ServicioAsociacionAsistidaImportacion.DecisionAsociacion.soloGeneral(),
                        null,
                        null
                );

        comprobar(resultado.getImportacion().getIdImportacion() != null,
                "Solo General registra su id_importacion.");
        comprobar(resultado.isSoloGeneral(),
                "El resultado conserva la decision Solo General.");
        comprobar(resultado.getCantidadEventos() == 2,
                "Solo General conserva la cantidad del lote.");
        comprobar(resultado.getCantidadAbonados() == 0,
                "Solo General no crea abonados.");
        comprobar(resultado.getCantidadRelacionesAsignadas() == 0,
                "Solo General no crea relaciones evento-abonado.");
        // 64 characters is the hexadecimal length of a SHA-256 digest: 256 bits at 4 bits per
        // character.
        comprobar(resultado.getHashFuente().length() == 64,
                "La planilla generica se registra con SHA-256.");
        comprobar(contarVinculosImportacion(
                        resultado.getImportacion().getIdImportacion()) == 0,
                "Solo General no crea importacion_abonado.");
        comprobar(contarRelacionesImportacion(
                        resultado.getImportacion().getIdImportacion()) == 0,
                "Solo General no crea evento_abonado.");
        // 2 means neither event has any evento_abonado row.
        comprobar(contarEventosSinAsignar(uno.idEvento, dos.idEvento) == 2,
                "Los eventos Solo General aparecen en SIN ASIGNAR.");
        // The decision is expected as a text fragment inside the detalle column, matched by
        // substring rather than equality.
        comprobar(contieneDetalleImportacion(
                        resultado.getImportacion().getIdImportacion(),
                        "asociacion=SOLO_GENERAL"),
                "La decision Solo General queda documentada.");
        comprobar("PLANILLA_BELDELOR_XLSX".equals(
                        resultado.getImportacion().getTipoFuente()),
                "Se conserva el tipo de fuente generica.");
    }

    private static void probarCoincidenciasYTodoElLote(ServicioAsociacionAsistidaImportacion servicio,
                                                       Path entornoPrueba) throws Exception {
        EventoPersistido uno = insertarEvento(3, "ASISTIDA-1",
                "+54 9 2604 000001", "2604000002");
        EventoPersistido dos = insertarEvento(4, "ASISTIDA-2",
                "2604000002", "542604000001");
        EventoPersistido tres = insertarEvento(5, "ASISTIDA-3",
                "2604000001", "2604000002");
        EventoPersistido cuatro = insertarEvento(6, "ASISTIDA-4",
                "2604000002", "2604000777");

        List<EventoCelda> eventos = Arrays.asList(
                uno.evento, dos.evento, tres.evento, cuatro.evento);
        List<Integer> ids = Arrays.asList(
                uno.idEvento, dos.idEvento, tres.idEvento, cuatro.idEvento);

        // Rerunning the analysis confirms the precondition that 2604000002 occurs in all four
        // rows, which the later expectation of four relations for it relies on.
        ServicioAsociacionAsistidaImportacion.AnalisisCandidatos analisisLote =
                servicio.analizarCandidatos(eventos);
        ServicioAsociacionAsistidaImportacion.CandidatoAbonado candidatoLote =
                analisisLote.buscarPorClave("AR:2604000002");

        comprobar(candidatoLote != null && candidatoLote.getCantidadEventos() == 4,
                "Todo el lote se prueba con un abonado presente en las cuatro comunicaciones.");

        // Each selection carries the number as typed, a display name and a scope; the service
        // resolves the number to a subscriber, creating one when none exists, as happens here for
        // 2604000002.
        List<ServicioAsociacionAsistidaImportacion.SeleccionAbonado> selecciones =
                Arrays.asList(
                        new ServicioAsociacionAsistidaImportacion.SeleccionAbonado(
                                "2604000001",
                                "ABONADO UNO",
                                ServicioAsociacionAsistidaImportacion.AlcanceAsignacion.SOLO_COINCIDENCIAS),
                        new ServicioAsociacionAsistidaImportacion.SeleccionAbonado(
                                "2604000002",
                                "ABONADO DOS",
                                ServicioAsociacionAsistidaImportacion.AlcanceAsignacion.TODO_EL_LOTE)
                );

        File fuente = crearArchivo(entornoPrueba,
                "asistida-multiple.txt", "ASISTIDA-MULTIPLE");

        ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida resultado =
                servicio.registrarAsociacion(
                        fuente,
                        fuente.getName(),
                        "TXT_COMPATIBLE",
                        eventos,
                        ids,
                        ServicioAsociacionAsistidaImportacion.DecisionAsociacion.asignar(selecciones),
                        null,
                        null
                );

        // Looked up after registration because 2604000002 had no subscriber before this call;
        // obtenerIdAbonado throws if either key is missing, which ends the run.
        long idAbonadoUno = obtenerIdAbonado("AR:2604000001");
        long idAbonadoDos = obtenerIdAbonado("AR:2604000002");
        long idImportacion = resultado.getImportacion().getIdImportacion();

        comprobar(!resultado.isSoloGeneral(),
                "La decision multiple no se marca Solo General.");
        comprobar(resultado.getCantidadAbonados() == 2,
                "La decision multiple contiene dos abonados.");
        comprobar(resultado.getCantidadRelacionesAsignadas() == 7,
                "Coincidencias y lote completo producen siete relaciones.");
        comprobar(resultado.getIdsAbonadosAfectados().size() == 2,
                "Se devuelven los dos abonados afectados.");
        // With more than one selected subscriber the principal stays null; compare
        // probarReutilizacion, where a single selection sets it.
        comprobar(resultado.getImportacion().getIdAbonadoPrincipal() == null,
                "Una decision con varios abonados no inventa principal.");
        comprobar(contarVinculosOrigen(idImportacion, "MANUAL") == 2,
                "Los dos vinculos conservan origen MANUAL.");
        comprobar(contarRelacionesOrigen(idImportacion, "MANUAL") == 7,
                "Las siete asignaciones conservan origen MANUAL.");
        comprobar(contarRelacionesImportacion(idImportacion) == 7,
                "Las relaciones conservan su id_importacion.");
        // abonadoTieneEventos only requires these ids to be present; that cuatro went only to the
        // second subscriber is proven by the exact check on cuatro below.
        comprobar(abonadoTieneEventos(idAbonadoUno, uno.idEvento, dos.idEvento, tres.idEvento),
                "El primer abonado recibe solo sus coincidencias.");
        comprobar(abonadoTieneEventos(idAbonadoDos,
                        uno.idEvento, dos.idEvento, tres.idEvento, cuatro.idEvento),
                "El segundo abonado recibe todo el lote.");
        comprobar(eventoTieneAbonados(uno.idEvento, idAbonadoUno, idAbonadoDos),
                "Un evento puede pertenecer a dos abonados.");
        // eventoTieneAbonados demands the exact set, so this also proves the first subscriber did
        // not receive cuatro under SOLO_COINCIDENCIAS.
        comprobar(eventoTieneAbonados(cuatro.idEvento, idAbonadoDos),
                "La cuarta fila del lote también contiene al abonado seleccionado.");
        comprobar(contarEventosSinAsignar(
                        uno.idEvento, dos.idEvento, tres.idEvento, cuatro.idEvento) == 0,
                "El lote válido deja sus cuatro filas fuera de SIN ASIGNAR.");
        // Exactly 1 holds because no assisted import has succeeded earlier in the run.
        comprobar(contarAccion("IMPORTAR_ASISTIDA_ABONADOS") == 1,
                "La importacion multiple se audita como asistida.");
    }

    /**
     * Selects the existing subscriber through a spaced international variant with an empty name,
     * while the event's origin 5492604000001 is yet another variant. Expected: no new abonados
     * row, the same id_abonado returned, the import's principal set because there is a single
     * selection, and the typed text stored verbatim as an alias.
     */
    private static void probarReutilizacion(ServicioAsociacionAsistidaImportacion servicio,
                                            Path entornoPrueba) throws Exception {
        int abonadosAntes = contarFilas("abonados");
        // Fetched before the call so the result can be compared with the subscriber created in
        // probarAnalisisCandidatos.
        long idAbonadoEsperado = obtenerIdAbonado("AR:2604000001");
        EventoPersistido persistido = insertarEvento(7, "REUTILIZACION",
                "5492604000001", "2604555555");
        File fuente = crearArchivo(entornoPrueba, "reutilizacion.xlsx", "REUTILIZACION");

        // Because the name is empty, reuse has to come from the number alone.
        ServicioAsociacionAsistidaImportacion.SeleccionAbonado seleccion =
                new ServicioAsociacionAsistidaImportacion.SeleccionAbonado(
                        "+54 9 2604 000001",
                        "",
                        ServicioAsociacionAsistidaImportacion.AlcanceAsignacion.TODO_EL_LOTE
                );

        ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida resultado =
                servicio.registrarAsociacion(
                        fuente,
                        fuente.getName(),
                        "PLANILLA_BELDELOR_XLSX",
                        Collections.singletonList(persistido.evento),
                        Collections.singletonList(persistido.idEvento),
                        ServicioAsociacionAsistidaImportacion.DecisionAsociacion.asignar(
                                Collections.singletonList(seleccion)),
                        null,
                        null
                );

        comprobar(contarFilas("abonados") == abonadosAntes,
                "Una variante reutiliza el abonado existente.");
        comprobar(resultado.getIdsAbonadosAfectados().size() == 1,
                "La reutilizacion afecta un solo abonado.");
        comprobar(resultado.getIdsAbonadosAfectados().get(0) == idAbonadoEsperado,
                "La reutilizacion conserva el mismo id_abonado.");
        comprobar(resultado.getImportacion().getIdAbonadoPrincipal() == idAbonadoEsperado,
                "Una unica seleccion queda como principal.");
        comprobar(abonadoTieneEventos(idAbonadoEsperado, persistido.idEvento),
                "La nueva fila se incorpora a la pestaña existente.");
        // Built by concatenation; the values are a long and a fixed literal, and contarConsulta
        // reads the aliased total column.
        comprobar(contarConsulta("SELECT COUNT(*) AS total FROM abonado_aliases WHERE id_abonado = "
                        + idAbonadoEsperado
                        + " AND numero_original = '+54 9 2604 000001';") == 1,
                "La variante mostrada queda registrada como alias.");
    }

    /**
     * SOLO_COINCIDENCIAS for a number that appears in no event of the lot must be rejected with
     * IllegalArgumentException, leaving the import, subscriber and relation counts as they were.
     */
    private static void probarRechazoCoincidenciaInexistente(ServicioAsociacionAsistidaImportacion servicio,
                                                             Path entornoPrueba) throws Exception {
        EventoPersistido persistido = insertarEvento(8, "SIN-COINCIDENCIA",
                "2604000123", "2604000456");
        File fuente = crearArchivo(entornoPrueba, "sin-coincidencia.txt", "SIN-COINCIDENCIA");

        // Counts are taken after the event insert, so only rows the service itself might add are
        // compared.
        int importacionesAntes = contarFilas("importaciones");
        int abonadosAntes = contarFilas("abonados");
        boolean rechazado = false;

        try {
            servicio.registrarAsociacion(
                    fuente,
                    fuente.getName(),
                    "TXT_COMPATIBLE",
                    Collections.singletonList(persistido.evento),
                    Collections.singletonList(persistido.idEvento),
                    ServicioAsociacionAsistidaImportacion.DecisionAsociacion.asignar(
                            Collections.singletonList(
                                    new ServicioAsociacionAsistidaImportacion.SeleccionAbonado(
                                            "2604999999",
                                            "",
                                            ServicioAsociacionAsistidaImportacion
                                                    .AlcanceAsignacion.SOLO_COINCIDENCIAS))),
                    null,
                    null
            );
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException counts as rejection; any other exception propagates
            // out of this method and fails the run.
            rechazado = true;
        }

        comprobar(rechazado, "Se rechaza Solo coincidencias para un numero ausente.");
        comprobar(contarFilas("importaciones") == importacionesAntes,
                "El rechazo previo no crea una importacion.");
        comprobar(contarFilas("abonados") == abonadosAntes,
                "El rechazo previo no crea un abonado.");
        comprobar(contarAsignacionesEvento(persistido.idEvento) == 0,
                "El rechazo previo deja la fila en SIN ASIGNAR.");
    }

    /**
     * The second event is never persisted and is paired with id 999999999, which no inserted row
     * has. The scenario expects a failure and then identical counts in all four tables, so any row
     * written for the valid event, the new subscriber for 2604888001, the import or the audit must
     * have been undone together.
     */
    private static void probarRollbackIntegral(ServicioAsociacionAsistidaImportacion servicio,
                                               Path entornoPrueba) throws Exception {
        EventoPersistido valido = insertarEvento(9, "ROLLBACK-VALIDO",
                "2604888001", "2604888002");
        EventoCelda inexistente = evento("2604888001", "2604888003");
        File fuente = crearArchivo(entornoPrueba, "rollback.xlsx", "ROLLBACK");

        int importacionesAntes = contarFilas("importaciones");
        int abonadosAntes = contarFilas("abonados");
        int relacionesAntes = contarFilas("evento_abonado");
        int auditoriasAntes = contarFilas("auditoria_operaciones");
        // Set only inside the catch, so a call that returns normally leaves it false and fails the
        // first check.
        boolean fallo = false;

        try {
            servicio.registrarAsociacion(
                    fuente,
                    fuente.getName(),
                    "PLANILLA_BELDELOR_XLSX",
                    Arrays.asList(valido.evento, inexistente),
                    Arrays.asList(valido.idEvento, 999999999),
                    ServicioAsociacionAsistidaImportacion.DecisionAsociacion.asignar(
                            Collections.singletonList(
                                    new ServicioAsociacionAsistidaImportacion.SeleccionAbonado(
                                            "2604888001",
                                            "ROLLBACK",
                                            ServicioAsociacionAsistidaImportacion
                                                    .AlcanceAsignacion.TODO_EL_LOTE))),
                    null,
                    null
            );
        } catch (RuntimeException e) {
            // The catch is broad, so the exact failure type is not asserted, only that a failure
            // occurred and nothing persisted.
            fallo = true;
        }

        comprobar(fallo, "Una referencia a evento inexistente provoca error.");
        comprobar(contarFilas("importaciones") == importacionesAntes,
                "El rollback elimina la importacion incompleta.");
        comprobar(contarFilas("abonados") == abonadosAntes,
                "El rollback elimina el abonado incompleto.");
        comprobar(contarFilas("evento_abonado") == relacionesAntes,
                "El rollback elimina las relaciones parciales.");
        comprobar(contarFilas("auditoria_operaciones") == auditoriasAntes,
                "El rollback elimina la auditoria parcial.");
        comprobar(contarAsignacionesEvento(valido.idEvento) == 0,
                "El evento valido no conserva una asignacion parcial.");
    }

    /**
     * Calls ServicioAbonados directly with an automatic-style origin; the call must throw
     * IllegalArgumentException and leave importaciones unchanged. The method declares no checked
     * exceptions, so SQLException from the count helper is wrapped in RuntimeException.
     */
    private static void probarControlDeOrigenAsistido(ServicioAbonados servicioAbonados) {
        // Minimal import header; in this scenario it must never reach the database.
        ImportacionDatos importacion = new ImportacionDatos();
        importacion.setTipoFuente("PRUEBA_ORIGEN");
        importacion.setNombreArchivo("origen-invalido.txt");
        importacion.setCantidadRegistros(1);
        importacion.setEstado("COMPLETADA");

        int importacionesAntes;
        try {
            importacionesAntes = contarFilas("importaciones");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // The last argument names an automatic origin, the value this scenario expects the
        // assisted path to refuse.
        ServicioAbonados.SolicitudVinculoAutomatico solicitud =
                new ServicioAbonados.SolicitudVinculoAutomatico(
                        "2604777001",
                        "",
                        "",
                        "PRUEBA",
                        "DETECTADO_TRAFICO",
                        Collections.singletonList(1),
                        "AUTOMATICA_REPORTE_OPERADOR");

        boolean rechazado = false;
        try {
            servicioAbonados.registrarImportacionAsistida(
                    importacion,
                    Collections.singletonList(solicitud));
        } catch (IllegalArgumentException e) {
            rechazado = true;
        }

        comprobar(rechazado, "El servicio asistido rechaza origen automatico.");
        try {
            comprobar(contarFilas("importaciones") == importacionesAntes,
                    "El origen invalido no abre una transaccion.");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers one folder three times as Solo General: twice unchanged, then after rewriting a
     * file in a subfolder. Equal first and second hashes show the digest repeats for unchanged
     * content; a different third hash shows a nested file's content is included. Each registration
     * gets its own new event (orden 10, 11, 12).
     */
    private static void probarHashDeterministaCarpeta(ServicioAsociacionAsistidaImportacion servicio,
                                                      Path entornoPrueba) throws Exception {
        // The subfolder is what makes the third comparison cover files below the top level.
        Path carpeta = Files.createDirectories(entornoPrueba.resolve("carpeta-hash"));
        Files.write(carpeta.resolve("uno.txt"), "UNO".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(carpeta.resolve("sub"));
        Files.write(carpeta.resolve("sub").resolve("dos.txt"), "DOS".getBytes(StandardCharsets.UTF_8));

        EventoPersistido primero = insertarEvento(10, "HASH-CARPETA-1",
                "2604666001", "2604666002");
        ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida uno =
                registrarCarpetaSoloGeneral(servicio, carpeta, primero);

        EventoPersistido segundo = insertarEvento(11, "HASH-CARPETA-2",
                "2604666001", "2604666003");
        ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida dos =
                registrarCarpetaSoloGeneral(servicio, carpeta, segundo);

        // Same file names and layout, new content, so only the content change can account for a
        // different hash.
        Files.write(carpeta.resolve("sub").resolve("dos.txt"),
                "DOS-MODIFICADO".getBytes(StandardCharsets.UTF_8));
        EventoPersistido tercero = insertarEvento(12, "HASH-CARPETA-3",
                "2604666001", "2604666004");
        ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida tres =
                registrarCarpetaSoloGeneral(servicio, carpeta, tercero);

        comprobar(uno.getHashFuente().length() == 64,
                "Una carpeta recibe un SHA-256 completo.");
        comprobar(uno.getHashFuente().equals(dos.getHashFuente()),
                "La misma carpeta produce un hash determinista.");
        comprobar(!dos.getHashFuente().equals(tres.getHashFuente()),
                "Modificar un archivo cambia el hash de la carpeta.");
        comprobar(contarAsignacionesEvento(primero.idEvento) == 0
                        && contarAsignacionesEvento(segundo.idEvento) == 0
                        && contarAsignacionesEvento(tercero.idEvento) == 0,
                "Las tres carpetas Solo General quedan sin asignacion.");
    }

    /**
     * Same call shape as probarSoloGeneral, but the source is a directory and its last path
     * segment serves as the display name.
     */
    private static ServicioAsociacionAsistidaImportacion.ResultadoAsociacionAsistida registrarCarpetaSoloGeneral(
            ServicioAsociacionAsistidaImportacion servicio,
            Path carpeta,
            EventoPersistido persistido) {
        return servicio.registrarAsociacion(
                carpeta.toFile(),
                carpeta.getFileName().toString(),
                "CARPETA_GENERICA",
                Collections.singletonList(persistido.evento),
                Collections.singletonList(persistido.idEvento),
                ServicioAsociacionAsistidaImportacion.DecisionAsociacion.soloGeneral(),
                null,
                null
        );
    }

    /**
     * Totals cover the whole run: the 2 assisted audits come from probarCoincidenciasYTodoElLote
     * and probarReutilizacion, while the rejected and rolled-back attempts add none; the 4
     * REGISTRAR_IMPORTACION rows are probarSoloGeneral plus the three folder imports. Adding,
     * removing or repeating a scenario changes these numbers.
     */
    private static void verificarEstadoFinal() throws SQLException {
        // This code never supplies these dates, so non-blank values show they are filled in by the
        // schema or the services.
        comprobar(contarConsulta("SELECT COUNT(*) AS total FROM importaciones "
                        + "WHERE fecha_importacion IS NULL OR trim(fecha_importacion) = '';") == 0,
                "Todas las importaciones tienen fecha automatica.");
        comprobar(contarConsulta("SELECT COUNT(*) AS total FROM evento_abonado "
                        + "WHERE fecha_asignacion IS NULL OR trim(fecha_asignacion) = '';") == 0,
                "Todas las asignaciones tienen fecha automatica.");
        comprobar(contarConsulta("SELECT COUNT(*) AS total FROM importacion_abonado "
                        + "WHERE fecha_vinculacion IS NULL OR trim(fecha_vinculacion) = '';") == 0,
                "Todos los vinculos tienen fecha automatica.");
        // Every successful scenario uses manual selection and probarControlDeOrigenAsistido must
        // have been rejected, so any non-MANUAL link would mean an unexpected write.
        comprobar(contarConsulta("SELECT COUNT(*) AS total FROM importacion_abonado "
                        + "WHERE origen_vinculo <> 'MANUAL';") == 0,
                "Las importaciones asistidas no simulan deteccion automatica.");
        comprobar(contarConsulta("SELECT COUNT(*) AS total FROM evento_abonado "
                        + "WHERE origen_asignacion <> 'MANUAL';") == 0,
                "Las asignaciones asistidas conservan origen MANUAL.");
        comprobar(sinViolacionesForeignKey(),
                "La base no presenta violaciones de claves foraneas.");
        comprobar(contarAccion("IMPORTAR_ASISTIDA_ABONADOS") == 2,
                "Las dos importaciones asistidas exitosas quedaron auditadas.");
        comprobar(contarAccion("REGISTRAR_IMPORTACION") == 4,
                "Solo General registro sus cuatro importaciones.");
    }

    /**
     * Builds an in-memory event with the same mode and fixed load timestamp that insertarEvento
     * writes, so analysis-only events and persisted events carry matching values.
     */
    private static EventoCelda evento(String origen, String destino) {
        EventoCelda evento = new EventoCelda();
        evento.setOrigen(origen);
        evento.setDestino(destino);
        evento.setModoOperacion("LLAMADAS");
        evento.setFechaCarga("2026-07-23 10:00:00");
        return evento;
    }

    /**
     * Inserts straight into eventos_celda so the ids given to registrarAsociacion point at real
     * rows. The caller chooses orden; the scenarios use 1 to 12, each once.
     */
    private static EventoPersistido insertarEvento(int orden,
                                                   String idCelda,
                                                   String origen,
                                                   String destino) throws SQLException {
        String sql = "INSERT INTO eventos_celda ("
                + "orden, id_celda, origen, destino, modo_operacion, fecha_carga"
                + ") VALUES (?, ?, ?, ?, ?, ?);";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, orden);
            ps.setString(2, idCelda);
            ps.setString(3, origen);
            ps.setString(4, destino);
            ps.setString(5, "LLAMADAS");
            ps.setString(6, "2026-07-23 10:00:00");
            ps.executeUpdate();

            // last_insert_rowid is per connection in SQLite, so it is read on the same connection
            // that ran the insert, before try-with-resources closes it.
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT last_insert_rowid() AS id_evento;")) {
                if (!rs.next()) {
                    throw new SQLException("No se obtuvo el ID del evento de prueba.");
                }

                long id = rs.getLong("id_evento");
                // The id is held as int by EventoCelda and the scenarios, so a rowid outside 1 to
                // Integer.MAX_VALUE is refused rather than truncated by the cast.
                if (id <= 0 || id > Integer.MAX_VALUE) {
                    throw new SQLException("El ID del evento de prueba no es valido.");
                }

                // The returned event mirrors the stored row, id included, so the service sees the
                // same values as the database.
                EventoCelda evento = evento(origen, destino);
                evento.setIdEvento((int) id);
                evento.setOrden(orden);
                evento.setIdCelda(idCelda);
                return new EventoPersistido((int) id, evento);
            }
        }
    }

    /**
     * Writes the content as UTF-8, replacing any existing file of that name, and returns a File
     * because registrarAsociacion takes one.
     */
    private static File crearArchivo(Path entornoPrueba, String nombre, String contenido)
            throws Exception {
        Path archivo = entornoPrueba.resolve(nombre);
        Files.write(archivo, contenido.getBytes(StandardCharsets.UTF_8));
        return archivo.toFile();
    }

    /**
     * The table name is concatenated into the SQL, so it must be a literal identifier, as in every
     * caller here.
     */
    private static int contarFilas(String tabla) throws SQLException {
        return contarConsulta("SELECT COUNT(*) AS total FROM " + tabla + ";");
    }

    private static boolean sinViolacionesForeignKey() throws SQLException {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA foreign_key_check;")) {
            return !rs.next();
        }
    }

    /**
     * Every query passed in must alias its count as total. No result row, or a result without that
     * column, yields 0 instead of an error.
     */
    private static int contarConsulta(String sql) throws SQLException {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            if (!rs.next()) {
                return 0;
            }

            try {
                return rs.getInt("total");
            } catch (SQLException sinColumnaTotal) {
                return 0;
            }
        }
    }

    private static int contarVinculosImportacion(long idImportacion) throws SQLException {
        return contarConParametro(
                "SELECT COUNT(*) AS total FROM importacion_abonado WHERE id_importacion = ?;",
                idImportacion,
                null);
    }

    private static int contarRelacionesImportacion(long idImportacion) throws SQLException {
        return contarConParametro(
                "SELECT COUNT(*) AS total FROM evento_abonado WHERE id_importacion = ?;",
                idImportacion,
                null);
    }

    private static int contarVinculosOrigen(long idImportacion, String origen) throws SQLException {
        return contarConParametro(
                "SELECT COUNT(*) AS total FROM importacion_abonado "
                        + "WHERE id_importacion = ? AND origen_vinculo = ?;",
                idImportacion,
                origen);
    }

    private static int contarRelacionesOrigen(long idImportacion, String origen) throws SQLException {
        return contarConParametro(
                "SELECT COUNT(*) AS total FROM evento_abonado "
                        + "WHERE id_importacion = ? AND origen_asignacion = ?;",
                idImportacion,
                origen);
    }

    /**
     * Binds id to the first placeholder and texto to the second only when texto is non-null;
     * queries with one placeholder pass null, and queries with two must pass a value or the second
     * placeholder stays unbound.
     */
    private static int contarConParametro(String sql, long id, String texto) throws SQLException {
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            if (texto != null) {
                ps.setString(2, texto);
            }

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt("total") : 0;
            }
        }
    }

    /**
     * Counts the given events that have no evento_abonado row at all; for example four linked ids
     * give 0 and two untouched ids give 2.
     */
    private static int contarEventosSinAsignar(int... ids) throws SQLException {
        int total = 0;
        for (int id : ids) {
            if (contarAsignacionesEvento(id) == 0) {
                total++;
            }
        }
        return total;
    }

    private static int contarAsignacionesEvento(int idEvento) throws SQLException {
        return contarConParametro(
                "SELECT COUNT(*) AS total FROM evento_abonado WHERE id_evento = ?;",
                idEvento,
                null);
    }

    /**
     * Containment check: true when every expected id is among the subscriber's events; extra
     * events do not make it false.
     */
    private static boolean abonadoTieneEventos(long idAbonado, int... idsEsperados)
            throws SQLException {
        String sql = "SELECT id_evento FROM evento_abonado WHERE id_abonado = ? "
                + "ORDER BY id_evento;";

        List<Integer> ids = new ArrayList<Integer>();
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonado);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getInt("id_evento"));
                }
            }
        }

        // Fewer rows than expected ids can never contain them all, so this returns early.
        if (ids.size() < idsEsperados.length) {
            return false;
        }

        for (int id : idsEsperados) {
            if (!ids.contains(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Exact-set check: the event must have precisely the expected subscribers, no more and no
     * fewer, which lets a scenario prove that a subscriber was left out.
     */
    private static boolean eventoTieneAbonados(int idEvento, long... idsEsperados)
            throws SQLException {
        String sql = "SELECT id_abonado FROM evento_abonado WHERE id_evento = ? "
                + "ORDER BY id_abonado;";

        List<Long> ids = new ArrayList<Long>();
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, idEvento);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong("id_abonado"));
                }
            }
        }

        if (ids.size() != idsEsperados.length) {
            return false;
        }

        for (long id : idsEsperados) {
            if (!ids.contains(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same key form that buscarPorClave accepts; a missing subscriber throws
     * SQLException, which ends the run.
     */
    private static long obtenerIdAbonado(String clave) throws SQLException {
        String sql = "SELECT id_abonado FROM abonados WHERE clave_normalizada = ? LIMIT 1;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, clave);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("No se encontro el abonado " + clave);
                }
                return rs.getLong("id_abonado");
            }
        }
    }

    /**
     * Substring match on the import's detalle column; false when the row is missing or detalle is
     * null.
     */
    private static boolean contieneDetalleImportacion(long idImportacion, String fragmento)
            throws SQLException {
        String sql = "SELECT detalle FROM importaciones WHERE id_importacion = ? LIMIT 1;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idImportacion);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return false;
                }

                String detalle = rs.getString("detalle");
                return detalle != null && detalle.contains(fragmento);
            }
        }
    }

    /**
     * Counts audit rows by action name, returning 0 when no row comes back.
     */
    private static int contarAccion(String accion) throws SQLException {
        String sql = "SELECT COUNT(*) AS total FROM auditoria_operaciones WHERE accion = ?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, accion);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt("total") : 0;
            }
        }
    }

    /**
     * The counter rises first so a failure message carries the same number its OK line would have
     * shown; the IllegalStateException travels up to main's catch.
     */
    private static void comprobar(boolean condicion, String descripcion) {
        comprobacionesRealizadas++;
        if (!condicion) {
            throw new IllegalStateException(
                    "Fallo la comprobacion " + comprobacionesRealizadas + ": " + descripcion);
        }
        System.out.println("[OK " + comprobacionesRealizadas + "] " + descripcion);
    }

    /**
     * Pairs the generated rowid with its in-memory event so scenarios can place both at the same
     * position in the parallel lists passed to registrarAsociacion.
     */
    private static final class EventoPersistido {
        private final int idEvento;
        private final EventoCelda evento;

        private EventoPersistido(int idEvento, EventoCelda evento) {
            this.idEvento = idEvento;
            this.evento = evento;
        }
    }
}
