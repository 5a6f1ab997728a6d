/*
 * Exercises the four subscriber DAOs end to end against a database built from scratch in a
 * temporary home directory, and fails loudly on the first broken expectation. main prepares the
 * environment, calls InicializadorBaseDatos.inicializar, runs ejecutarPruebas and always restores
 * the original user.home in its finally block. ejecutarPruebas is one ordered script: each step
 * reuses the IDs, rows and relations left by earlier steps, so moving or dropping a step changes
 * the counts that later checks expect. Every assertion passes through comprobar, which numbers it
 * with a shared static counter and throws at the first false condition. Helpers build unsaved
 * model objects stamped with the same fixed timestamp, and use direct SQL to create and delete
 * events, delete the import and count rows.
 */
package Testing.BaseDatos;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import DAO.AbonadoAliasDAO;
import DAO.AbonadoDAO;
import DAO.EventoAbonadoDAO;
import DAO.ImportacionDAO;

import Modelo.Abonado;
import Modelo.AbonadoAlias;
import Modelo.EventoAbonado;
import Modelo.ImportacionDatos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Prueba funcional aislada de los DAO de abonados.
 *
 * <p>El proceso redirige temporalmente {@code user.home} hacia una carpeta
 * temporal antes de iniciar la base. De este modo, la inicialización trabaja
 * sin acceder a la instalación local del usuario.
 *
 * <p>La prueba cubre altas, actualizaciones, consultas, desactivación lógica,
 * alias, importaciones, relaciones evento-abonado, reasignación,
 * desvinculación, asignaciones repetidas, rollback de una transacción
 * compuesta, preservación de eventos generales, eliminación de eventos,
 * eliminación de alias y SET NULL de importaciones.
 */

public class Prueba_003_DAOAbonados_V751 {
    /**
     * Fixed timestamp reused for every alta, import, link and assignment built by the helpers, so
     * stored values never depend on the clock.
     */
    private static final String FECHA =
            "2026-07-21 22:30:00";

    /**
     * Running ordinal of assertions, shared by comprobar, the failure message and the final
     * summary; being static, it spans the whole run.
     */
    private static int comprobacionesRealizadas = 0;

    /**
     * Private constructor: the class is used only through its static main.
     */
    private Prueba_003_DAOAbonados_V751() {
    }

    public static void main(String[] argumentos) {
        // Captured before any change so the finally block can restore it; the value may be null,
        // which is handled separately there.
        String userHomeOriginal =
                System.getProperty("user.home");

        Path entornoPrueba = null;

        try {
            // A new, empty directory is created for each run, and the class's simple name in its
            // prefix tells apart directories left by different test classes.
            entornoPrueba = Files.createTempDirectory(
                    "BELDELOR-"
                            + Prueba_003_DAOAbonados_V751.class
                                    .getSimpleName() + "-"
            );

            // Must run before InicializadorBaseDatos.inicializar; swapping the order would
            // initialize against the real home directory instead of the empty temporary one.
            System.setProperty(
                    "user.home",
                    entornoPrueba.toAbsolutePath().toString()
            );

            System.out.println(
                    "============================================================"
            );
            System.out.println("PRUEBA AISLADA - DAO DE ABONADOS");
            System.out.println(
                    "============================================================"
            );
            System.out.println("Entorno temporal:");
            System.out.println(
                    entornoPrueba.toAbsolutePath()
            );
            System.out.println();

            // Builds the schema the rest of the run relies on, including the foreign keys whose
            // CASCADE and SET NULL effects are checked near the end.
            InicializadorBaseDatos.inicializar();

            // Any failed check or SQL error thrown from here skips the success summary and lands
            // in the catch block.
            ejecutarPruebas();

            System.out.println();
            System.out.println(
                    "============================================================"
            );
            System.out.println(
                    "RESULTADO: TODAS LAS PRUEBAS DAO FUERON SUPERADAS"
            );
            System.out.println(
                    "Comprobaciones realizadas: "
                            + comprobacionesRealizadas
            );
            System.out.println(
                    "Base temporal conservada para inspeccion:"
            );
            // The temporary directory is never deleted, so this path still points to a readable
            // database after the run.
            System.out.println(
                    ConexionSQLite.obtenerRutaBaseDatos()
            );
            System.out.println(
                    "============================================================"
            );

        } catch (Exception ex) {
            System.err.println();
            System.err.println(
                    "============================================================"
            );
            System.err.println(
                    "RESULTADO: LA PRUEBA DAO FALLO"
            );
            System.err.println(
                    "============================================================"
            );
            // The stack trace is printed before rethrowing so the console shows the failing
            // comprobacion number and its cause next to the banner.
            ex.printStackTrace();

            // Rethrown wrapped so the JVM ends with an uncaught exception, making a failed run
            // visible to whatever launched it.
            throw new RuntimeException(
                    "Fallo la prueba aislada de los DAO.",
                    ex
            );

        } finally {
            // System.setProperty rejects a null value, so an originally absent property is cleared
            // instead of set back.
            if (userHomeOriginal == null) {
                System.clearProperty("user.home");
            } else {
                System.setProperty(
                        "user.home",
                        userHomeOriginal
                );
            }

            // The message is printed only when the temporary directory was created, although the
            // property is restored in both cases.
            if (entornoPrueba != null) {
                System.out.println();
                System.out.println(
                        "El user.home original fue restaurado."
                );
            }
        }
    }

    /**
     * Runs the ordered scenario; the counts in later checks are derived from earlier inserts, for
     * example two abonados, one alias and three events, so any new step must keep these totals
     * consistent.
     */
    private static void ejecutarPruebas()
            throws SQLException {
        AbonadoDAO abonadoDAO = new AbonadoDAO();
        AbonadoAliasDAO aliasDAO =
                new AbonadoAliasDAO();
        ImportacionDAO importacionDAO =
                new ImportacionDAO();
        EventoAbonadoDAO eventoAbonadoDAO =
                new EventoAbonadoDAO();

        // These zero counts hold only because the database was just created in an empty temporary
        // home.
        comprobar(
                abonadoDAO.contar() == 0,
                "La tabla abonados comienza vacia."
        );
        comprobar(
                importacionDAO.contar() == 0,
                "La tabla importaciones comienza vacia."
        );
        comprobar(
                eventoAbonadoDAO.contarSinAsignar() == 0,
                "No hay eventos sin asignar antes "
                        + "de cargar eventos."
        );

        Abonado abonadoUno =
                crearAbonado(
                        "2604550101",
                        "AR:2604550101",
                        "Linea principal",
                        "REPORTE_OPERADOR"
                );

        // insertar both returns the generated key and writes it into the model, which the next
        // check verifies and later updates rely on.
        long idAbonadoUno =
                abonadoDAO.insertar(abonadoUno);

        comprobar(
                idAbonadoUno > 0,
                "AbonadoDAO devolvio el ID generado."
        );
        // The null test guards the unboxing of the model's ID before it is compared with the
        // returned long.
        comprobar(
                abonadoUno.getIdAbonado() != null
                        && abonadoUno.getIdAbonado()
                        == idAbonadoUno,
                "AbonadoDAO asigno el ID al modelo "
                        + "insertado."
        );

        Abonado abonadoDos =
                crearAbonado(
                        "2604000000",
                        "AR:2604000000",
                        "Linea secundaria",
                        "MANUAL"
                );

        long idAbonadoDos =
                abonadoDAO.insertar(abonadoDos);

        comprobar(
                abonadoDAO.contar() == 2,
                "Se insertaron los dos abonados."
        );
        comprobar(
                abonadoDAO.contarActivos() == 2,
                "Los dos abonados nacieron activos."
        );
        comprobar(
                abonadoDAO.obtenerPorId(
                        idAbonadoUno
                ) != null,
                "Se recupero un abonado por su ID."
        );
        // The lookup uses lower case while the stored key is upper case, so a match proves the key
        // comparison ignores case.
        comprobar(
                abonadoDAO
                        .obtenerPorClaveNormalizada(
                                "ar:2604550101"
                        )
                        .getIdAbonado()
                        == idAbonadoUno,
                "La clave normalizada se consulta "
                        + "sin distinguir mayusculas."
        );
        comprobar(
                abonadoDAO.listarTodos().size() == 2,
                "listarTodos devolvio los dos "
                        + "abonados."
        );
        // At this point only abonadoUno's alias contains "principal"; the alias is changed just
        // below, so moving this check after the update would make it find nothing.
        comprobar(
                abonadoDAO
                        .buscarActivos("principal")
                        .size() == 1,
                "La busqueda encontro el alias "
                        + "esperado."
        );

        abonadoUno.setObservaciones(
                "Observacion actualizada"
        );
        abonadoUno.setAlias(
                "Abonado investigado"
        );

        // The update targets the ID written into abonadoUno by insertar, so the model must have
        // been inserted first.
        comprobar(
                abonadoDAO.actualizar(abonadoUno),
                "Se actualizo el abonado por ID."
        );
        comprobar(
                "Abonado investigado".equals(
                        abonadoDAO
                                .obtenerPorId(
                                        idAbonadoUno
                                )
                                .getAlias()
                ),
                "La actualizacion quedo persistida."
        );

        // Deactivation is logical: the next check expects the total to stay at 2 while the active
        // count drops to 1.
        comprobar(
                abonadoDAO.cambiarActivo(
                        idAbonadoDos,
                        false
                ),
                "Se desactivo el segundo abonado "
                        + "sin eliminarlo."
        );
        comprobar(
                abonadoDAO.contar() == 2
                        && abonadoDAO.contarActivos()
                        == 1,
                "El abonado desactivado se conserva "
                        + "y no figura como activo."
        );
        // Reactivating brings the active count back to 2 before the duplicate-key check runs.
        comprobar(
                abonadoDAO.cambiarActivo(
                        idAbonadoDos,
                        true
                ),
                "El abonado desactivado pudo "
                        + "reactivarse."
        );

        // Runs after reactivation, so the table holds exactly two abonados and the helper can
        // expect that count unchanged.
        comprobarDuplicadoDeClave(abonadoDAO);

        AbonadoAlias aliasUno =
                crearAlias(
                        idAbonadoUno,
                        "+54 9 2604 550101",
                        "AR:2604550101",
                        "DATOS_BUSCADOS"
                );

        long idAliasUno =
                aliasDAO.insertar(aliasUno);

        comprobar(
                idAliasUno > 0
                        && aliasUno.getIdAlias()
                        == idAliasUno,
                "AbonadoAliasDAO genero y asigno "
                        + "el ID del alias."
        );
        comprobar(
                aliasDAO.contarPorAbonado(
                        idAbonadoUno
                ) == 1,
                "El primer abonado contiene "
                        + "un alias."
        );

        // Same number and key as aliasUno, differing only in fuente, so insertarSiNoExiste is
        // expected to return aliasUno's ID rather than add a row.
        AbonadoAlias aliasRepetido =
                crearAlias(
                        idAbonadoUno,
                        "+54 9 2604 550101",
                        "AR:2604550101",
                        "OTRA_FUENTE"
                );

        long idAliasRecuperado =
                aliasDAO.insertarSiNoExiste(
                        aliasRepetido
                );

        comprobar(
                idAliasRecuperado == idAliasUno,
                "insertarSiNoExiste recupero el "
                        + "alias ya registrado."
        );
        comprobar(
                aliasDAO.contarPorAbonado(
                        idAbonadoUno
                ) == 1,
                "El alias repetido no fue "
                        + "duplicado."
        );
        comprobar(
                aliasDAO.listarPorAbonado(
                        idAbonadoUno
                ).size() == 1,
                "Se listaron los alias del "
                        + "abonado."
        );
        comprobar(
                aliasDAO.listarPorClaveNormalizada(
                        "ar:2604550101"
                ).size() == 1,
                "Se busco el alias por clave "
                        + "normalizada."
        );
        comprobar(
                aliasDAO.existeNumeroEnAbonado(
                        idAbonadoUno,
                        "+54 9 2604 550101"
                ),
                "Se comprobo la existencia del "
                        + "numero original."
        );
        // The only alias with this key belongs to abonadoUno, so excluding abonadoUno leaves no
        // other owner and the result must be false.
        comprobar(
                !aliasDAO
                        .existeClaveEnOtroAbonado(
                                "AR:2604550101",
                                idAbonadoUno
                        ),
                "La clave no aparece en otro "
                        + "abonado."
        );
        // Excluding abonadoDos instead leaves abonadoUno as an owner other than the one excluded,
        // so the same key is now reported.
        comprobar(
                aliasDAO
                        .existeClaveEnOtroAbonado(
                                "AR:2604550101",
                                idAbonadoDos
                        ),
                "La comprobacion detecta la clave "
                        + "al excluir otro abonado."
        );

        // aliasUno still carries the ID set by insertar, which is what actualizar uses to find the
        // row.
        aliasUno.setFuente(
                "FUENTE_ACTUALIZADA"
        );

        comprobar(
                aliasDAO.actualizar(aliasUno),
                "Se actualizo el origen del alias."
        );
        comprobar(
                "FUENTE_ACTUALIZADA".equals(
                        aliasDAO
                                .obtenerPorId(
                                        idAliasUno
                                )
                                .getFuente()
                ),
                "La actualizacion del alias quedo "
                        + "persistida."
        );

        // Events are created with direct SQL in insertarEvento; their IDs are ints because
        // EventoAbonado and the event helpers take int event IDs.
        int idEventoUno =
                insertarEvento(1, "CELDA-001");
        int idEventoDos =
                insertarEvento(2, "CELDA-002");
        int idEventoTres =
                insertarEvento(3, "CELDA-003");

        comprobar(
                contarFilas("eventos_celda") == 3L,
                "Se prepararon tres eventos "
                        + "generales de control."
        );
        // None of the three events has an assignment yet, so all three are expected to count as
        // unassigned.
        comprobar(
                eventoAbonadoDAO.contarSinAsignar()
                        == 3,
                "Los eventos nuevos aparecen "
                        + "inicialmente SIN ASIGNAR."
        );

        // The import names abonadoUno as its principal abonado; its hash is the constant searched
        // for a few lines below.
        ImportacionDatos importacion =
                crearImportacion(
                        idAbonadoUno
                );

        long idImportacion =
                importacionDAO.insertar(importacion);

        comprobar(
                idImportacion > 0
                        && importacion.getIdImportacion()
                        == idImportacion,
                "ImportacionDAO genero y asigno "
                        + "el ID de la importacion."
        );
        comprobar(
                importacionDAO.contar() == 1,
                "La importacion quedo registrada."
        );
        comprobar(
                importacionDAO.obtenerPorId(
                        idImportacion
                ) != null,
                "Se recupero la importacion por "
                        + "ID."
        );
        // The hash matches the fixed value set in crearImportacion, so exactly one import is
        // expected.
        comprobar(
                importacionDAO.buscarPorHash(
                        "HASH-PRUEBA-001"
                ).size() == 1,
                "Se encontro la importacion por "
                        + "hash."
        );
        comprobar(
                importacionDAO.listarUltimas(10).size()
                        == 1,
                "Se listaron las importaciones "
                        + "recientes."
        );

        comprobar(
                importacionDAO.vincularAbonado(
                        idImportacion,
                        idAbonadoUno,
                        "PRINCIPAL_DECLARADO",
                        "+54 9 2604 550101",
                        "AR:2604550101",
                        FECHA
                ),
                "Se vinculo el abonado principal "
                        + "con la importacion."
        );
        // Same import, abonado, origin, number and key as the call above; the expected false shows
        // a repeated link is skipped instead of added.
        comprobar(
                !importacionDAO.vincularAbonado(
                        idImportacion,
                        idAbonadoUno,
                        "PRINCIPAL_DECLARADO",
                        "+54 9 2604 550101",
                        "AR:2604550101",
                        FECHA
                ),
                "El vinculo repetido fue omitido."
        );

        // A different abonado on the same import, so the link count rises to 2 rather than being
        // rejected.
        comprobar(
                importacionDAO.vincularAbonado(
                        idImportacion,
                        idAbonadoDos,
                        "DETECTADO_TRAFICO",
                        "2604000000",
                        "AR:2604000000",
                        FECHA
                ),
                "La misma importacion admite "
                        + "varios abonados."
        );
        comprobar(
                importacionDAO
                        .contarVinculosAbonados(
                                idImportacion
                        ) == 2,
                "La importacion contiene dos "
                        + "vinculos de abonado."
        );

        // The list holds Long values; contains(idAbonadoUno) boxes the long argument to Long, so
        // equality works as expected.
        List<Long> idsAbonadosImportacion =
                importacionDAO.listarIdsAbonados(
                        idImportacion
                );

        comprobar(
                idsAbonadosImportacion.size() == 2
                        && idsAbonadosImportacion
                                .contains(
                                        idAbonadoUno
                                )
                        && idsAbonadosImportacion
                                .contains(
                                        idAbonadoDos
                                ),
                "Se recuperaron los dos abonados "
                        + "de la importacion."
        );

        // VinculoAbonadoImportacion is a type nested in ImportacionDAO that carries the link's
        // details for one import and abonado pair.
        ImportacionDAO
                .VinculoAbonadoImportacion
                vinculoDos =
                importacionDAO
                        .obtenerVinculoAbonado(
                                idImportacion,
                                idAbonadoDos
                        );

        comprobar(
                vinculoDos != null
                        && "DETECTADO_TRAFICO"
                        .equals(
                                vinculoDos
                                        .getOrigenVinculo()
                        ),
                "Se recupero el detalle tipado "
                        + "del vinculo."
        );

        comprobar(
                importacionDAO.actualizarVinculoAbonado(
                        idImportacion,
                        idAbonadoDos,
                        "MANUAL",
                        "2604000000",
                        "AR:2604000000",
                        FECHA
                ),
                "Se actualizo el origen del "
                        + "vinculo de importacion."
        );
        comprobar(
                "MANUAL".equals(
                        importacionDAO
                                .obtenerVinculoAbonado(
                                        idImportacion,
                                        idAbonadoDos
                                )
                                .getOrigenVinculo()
                ),
                "La actualizacion del vinculo "
                        + "quedo persistida."
        );
        // The record count is set to 3, matching the three control events prepared above, and the
        // next check reads it back.
        comprobar(
                importacionDAO
                        .actualizarEstadoYCantidad(
                                idImportacion,
                                "COMPLETADA",
                                "Importacion de "
                                        + "control finalizada.",
                                3
                        ),
                "Se actualizo el estado y la "
                        + "cantidad de la importacion."
        );
        comprobar(
                importacionDAO
                        .obtenerPorId(
                                idImportacion
                        )
                        .getCantidadRegistros()
                        == 3,
                "La cantidad actualizada quedo "
                        + "persistida."
        );

        // Event 1 to abonadoUno, tagged with the import so it is counted by listarPorImportacion
        // later.
        EventoAbonado relacionUno =
                crearRelacion(
                        idEventoUno,
                        idAbonadoUno,
                        "AUTOMATICA_REPORTE_OPERADOR",
                        idImportacion
                );

        comprobar(
                eventoAbonadoDAO
                        .asignarSiNoExiste(
                                relacionUno
                        ),
                "Se asigno el primer evento al "
                        + "primer abonado."
        );
        // Submitting the same event and abonado pair again must return false and leave a single
        // row.
        comprobar(
                !eventoAbonadoDAO
                        .asignarSiNoExiste(
                                relacionUno
                        ),
                "La relacion repetida no fue "
                        + "duplicada."
        );

        // The batch adds event 1 to abonadoDos and event 2 to abonadoUno; neither pair exists yet,
        // so asignarTodos is expected to return 2.
        List<EventoAbonado> lote =
                new ArrayList<>();
        lote.add(
                crearRelacion(
                        idEventoUno,
                        idAbonadoDos,
                        "INFERIDA_DESTINO",
                        idImportacion
                )
        );
        lote.add(
                crearRelacion(
                        idEventoDos,
                        idAbonadoUno,
                        "AUTOMATICA_REPORTE_OPERADOR",
                        idImportacion
                )
        );

        comprobar(
                eventoAbonadoDAO.asignarTodos(lote)
                        == 2,
                "El lote inserto sus dos relaciones "
                        + "nuevas."
        );
        // Event 1 now has relations with both abonados: one from relacionUno and one from the
        // batch.
        comprobar(
                eventoAbonadoDAO
                        .contarAsignacionesDelEvento(
                                idEventoUno
                        ) == 2,
                "Un evento puede pertenecer a "
                        + "dos abonados."
        );
        // abonadoUno holds event 1 from relacionUno and event 2 from the batch.
        comprobar(
                eventoAbonadoDAO.contarPorAbonado(
                        idAbonadoUno
                ) == 2,
                "El primer abonado contiene "
                        + "dos eventos."
        );
        comprobar(
                eventoAbonadoDAO.listarPorEvento(
                        idEventoUno
                ).size() == 2,
                "Se listaron los abonados del "
                        + "evento."
        );
        comprobar(
                eventoAbonadoDAO.listarPorAbonado(
                        idAbonadoUno
                ).size() == 2,
                "Se listaron los eventos del "
                        + "abonado."
        );
        // All three relations created so far carry idImportacion, giving 3.
        comprobar(
                eventoAbonadoDAO.listarPorImportacion(
                        idImportacion
                ).size() == 3,
                "Se listaron las relaciones "
                        + "originadas por la importacion."
        );
        // Events 1 and 2 now have at least one abonado; only event 3 has none, so the count is 1.
        comprobar(
                eventoAbonadoDAO.contarSinAsignar()
                        == 1,
                "Solamente el tercer evento "
                        + "permanece SIN ASIGNAR."
        );
        // The same two zero arguments are passed to both calls; the list must hold just one ID and
        // it must be idEventoTres.
        comprobar(
                eventoAbonadoDAO
                        .listarIdsEventosSinAsignar(
                                0,
                                0
                        ).size() == 1
                        && eventoAbonadoDAO
                                .listarIdsEventosSinAsignar(
                                        0,
                                        0
                                )
                                .contains(idEventoTres),
                "La consulta SIN ASIGNAR devolvio "
                        + "el tercer evento."
        );
        comprobar(
                eventoAbonadoDAO
                        .listarIdsEventosPorAbonado(
                                idAbonadoUno,
                                0,
                                0
                        ).size() == 2,
                "La consulta paginable devolvio "
                        + "los eventos del abonado."
        );

        // Loads the stored event 1 and abonadoDos relation so that actualizar receives a complete
        // model rather than a partially filled one.
        EventoAbonado relacionActualizada =
                eventoAbonadoDAO.obtener(
                        idEventoUno,
                        idAbonadoDos
                );

        relacionActualizada.setOrigenAsignacion(
                "REASIGNACION"
        );
        // Clearing the import reference is part of the update; afterwards this relation no longer
        // points to the control import.
        relacionActualizada.setIdImportacion(
                null
        );

        comprobar(
                eventoAbonadoDAO.actualizar(
                        relacionActualizada
                ),
                "Se actualizo la procedencia de "
                        + "una asignacion."
        );
        comprobar(
                "REASIGNACION".equals(
                        eventoAbonadoDAO
                                .obtener(
                                        idEventoUno,
                                        idAbonadoDos
                                )
                                .getOrigenAsignacion()
                ),
                "La reasignacion quedo "
                        + "persistida."
        );

        // Removes only the event 1 and abonadoUno pair; the following checks confirm the event row
        // and the other pair survive.
        comprobar(
                eventoAbonadoDAO.quitar(
                        idEventoUno,
                        idAbonadoUno
                ),
                "Se quito una relacion evento-abonado."
        );
        comprobar(
                contarFilas("eventos_celda") == 3L,
                "Quitar una relacion no elimino "
                        + "el evento general."
        );
        comprobar(
                eventoAbonadoDAO.existe(
                        idEventoUno,
                        idAbonadoDos
                ),
                "La otra relacion del mismo evento "
                        + "se conservo."
        );

        comprobar(
                eventoAbonadoDAO.quitar(
                        idEventoUno,
                        idAbonadoDos
                ),
                "Se quito la ultima relacion del "
                        + "primer evento."
        );
        // Event 1 has lost both of its relations, so it joins event 3 as unassigned: 1 + 1 = 2.
        comprobar(
                eventoAbonadoDAO.contarSinAsignar()
                        == 2,
                "El evento regreso automaticamente "
                        + "a SIN ASIGNAR."
        );

        // Runs while event 3 still has no assignments, so the assignment count it records
        // beforehand is 0 and must still be 0 after the rollback.
        probarTransaccionCompuestaConRollback(
                abonadoDAO,
                aliasDAO,
                importacionDAO,
                eventoAbonadoDAO,
                idEventoTres
        );

        // Event 2 still has its relation with abonadoUno from the batch, so its deletion is what
        // tests the CASCADE on that relation.
        eliminarEvento(idEventoDos);

        comprobar(
                !eventoAbonadoDAO.existe(
                        idEventoDos,
                        idAbonadoUno
                ),
                "Eliminar el evento general aplico "
                        + "CASCADE a su relacion."
        );
        // Three events minus the deleted event 2 leaves 2.
        comprobar(
                contarFilas("eventos_celda") == 2L,
                "La eliminacion afecto solamente "
                        + "al evento indicado."
        );

        // A fresh relation linked to the import is needed because the earlier one that kept its
        // import reference belonged to event 2, which was deleted.
        EventoAbonado relacionConImportacion =
                crearRelacion(
                        idEventoTres,
                        idAbonadoUno,
                        "MANUAL",
                        idImportacion
                );

        comprobar(
                eventoAbonadoDAO.asignarSiNoExiste(
                        relacionConImportacion
                ),
                "Se preparo una relacion para "
                        + "probar SET NULL."
        );

        // Deleting the import directly exercises two foreign-key rules at once: SET NULL on
        // relations and CASCADE on import links.
        eliminarImportacion(
                idImportacion
        );

        EventoAbonado conservada =
                eventoAbonadoDAO.obtener(
                        idEventoTres,
                        idAbonadoUno
                );

        // The relation must still exist while its import reference is now null.
        comprobar(
                conservada != null
                        && conservada.getIdImportacion()
                        == null,
                "Eliminar la importacion conservo "
                        + "la relacion y aplico SET NULL."
        );
        comprobar(
                importacionDAO.contar() == 0,
                "La importacion de control fue "
                        + "eliminada."
        );
        // Both links created earlier, for abonadoUno and abonadoDos, are expected to have gone
        // with the import.
        comprobar(
                contarFilas("importacion_abonado")
                        == 0L,
                "Los vinculos de la importacion "
                        + "aplicaron CASCADE."
        );

        // aliasUno is the only alias left; the rollback check above expected exactly this one row.
        comprobar(
                aliasDAO.eliminarPorId(
                        idAliasUno
                ),
                "Se elimino el alias indicado."
        );
        comprobar(
                aliasDAO.contarPorAbonado(
                        idAbonadoUno
                ) == 0,
                "El abonado se conservo sin el "
                        + "alias eliminado."
        );
        comprobar(
                abonadoDAO.obtenerPorId(
                        idAbonadoUno
                ) != null,
                "Eliminar un alias no elimino "
                        + "su abonado."
        );
    }

    /**
     * A key differing from abonadoUno's only in letter case must be refused, and the table must
     * keep its two rows.
     */
    private static void comprobarDuplicadoDeClave(
            AbonadoDAO abonadoDAO
    ) {
        Abonado duplicado =
                crearAbonado(
                        "OTRA PRESENTACION",
                        "ar:2604550101",
                        "Duplicado",
                        "PRUEBA"
                );

        boolean rechazo = false;

        try {
            // Only RuntimeException is caught; this one-argument insertar is called here without a
            // throws clause, so it throws no checked exception.
            abonadoDAO.insertar(duplicado);
        } catch (RuntimeException ex) {
            rechazo = true;
        }

        comprobar(
                rechazo,
                "La clave normalizada UNIQUE NOCASE "
                        + "rechazo un abonado duplicado."
        );
        // Confirms the failed insert left no partial row behind: the total is still the two
        // abonados from the main scenario.
        comprobar(
                abonadoDAO.contar() == 2,
                "El intento duplicado no altero "
                        + "la tabla abonados."
        );
    }

    /**
     * Builds a chain of dependent rows inside one transaction, rolls it back and checks that none
     * of them persisted.
     */
    private static void probarTransaccionCompuestaConRollback(
            AbonadoDAO abonadoDAO,
            AbonadoAliasDAO aliasDAO,
            ImportacionDAO importacionDAO,
            EventoAbonadoDAO eventoAbonadoDAO,
            int idEvento
    ) throws SQLException {
        // Baselines are read through the DAOs' own connections before the transaction starts, so
        // later checks compare against committed state.
        int abonadosAntes =
                abonadoDAO.contar();

        int importacionesAntes =
                importacionDAO.contar();

        int asignacionesAntes =
                eventoAbonadoDAO
                        .contarAsignacionesDelEvento(
                                idEvento
                        );

        try (Connection con =
                     ConexionSQLite.obtenerConexion()) {

            // With auto-commit off, every write below stays pending on this single connection
            // until the explicit rollback.
            con.setAutoCommit(false);

            Abonado temporal =
                    crearAbonado(
                            "2604111111",
                            "AR:2604111111",
                            "Temporal",
                            "PRUEBA_TRANSACCION"
                    );

            // The Connection-taking overloads put every insert on the same transaction; the
            // generated idTemporal is visible on this connection and feeds the alias, import, link
            // and assignment.
            long idTemporal =
                    abonadoDAO.insertar(
                            con,
                            temporal
                    );

            AbonadoAlias aliasTemporal =
                    crearAlias(
                            idTemporal,
                            "+54 9 2604 111111",
                            "AR:2604111111",
                            "PRUEBA_TRANSACCION"
                    );

            aliasDAO.insertar(
                    con,
                    aliasTemporal
            );

            ImportacionDatos importacionTemporal =
                    crearImportacion(
                            idTemporal
                    );

            // A distinct file name and hash keep this import apart from the control import, whose
            // hash is searched for earlier.
            importacionTemporal.setNombreArchivo(
                    "transaccion-temporal.xlsx"
            );
            importacionTemporal.setHashArchivo(
                    "HASH-TEMPORAL"
            );

            long idImportacionTemporal =
                    importacionDAO.insertar(
                            con,
                            importacionTemporal
                    );

            // The return values of this link and of the assignment below are not checked; only
            // their absence after the rollback is verified.
            importacionDAO.vincularAbonado(
                    con,
                    idImportacionTemporal,
                    idTemporal,
                    "PRINCIPAL_DECLARADO",
                    "2604111111",
                    "AR:2604111111",
                    FECHA
            );

            eventoAbonadoDAO.asignarSiNoExiste(
                    con,
                    crearRelacion(
                            idEvento,
                            idTemporal,
                            "MANUAL",
                            idImportacionTemporal
                    )
            );

            // Discards every pending write; the try-with-resources then closes the connection.
            con.rollback();
        }

        comprobar(
                abonadoDAO.contar() == abonadosAntes,
                "El rollback retiro el abonado de "
                        + "la transaccion compuesta."
        );
        // Looking up the temporary key must return null, showing the abonado never reached the
        // committed data.
        comprobar(
                abonadoDAO
                        .obtenerPorClaveNormalizada(
                                "AR:2604111111"
                        ) == null,
                "El abonado temporal no quedo "
                        + "persistido."
        );
        comprobar(
                importacionDAO.contar()
                        == importacionesAntes,
                "El rollback retiro la "
                        + "importacion compuesta."
        );
        comprobar(
                eventoAbonadoDAO
                        .contarAsignacionesDelEvento(
                                idEvento
                        ) == asignacionesAntes,
                "El rollback retiro la "
                        + "asignacion compuesta."
        );
        // 1 is aliasUno, which still exists at this point; the temporary alias must not add a
        // second row.
        comprobar(
                contarFilas("abonado_aliases")
                        == 1L,
                "El rollback retiro tambien "
                        + "el alias temporal."
        );
    }

    /**
     * Builds an unsaved abonado with an empty observation, the fixed timestamp and the active flag
     * set; its ID stays unset until insertar fills it.
     */
    private static Abonado crearAbonado(
            String numeroMostrado,
            String claveNormalizada,
            String alias,
            String fuenteAlta
    ) {
        Abonado abonado = new Abonado();
        abonado.setNumeroMostrado(numeroMostrado);
        abonado.setClaveNormalizada(
                claveNormalizada
        );
        abonado.setAlias(alias);
        abonado.setObservaciones("");
        abonado.setFuenteAlta(fuenteAlta);
        abonado.setFechaAlta(FECHA);
        abonado.setActivo(true);
        return abonado;
    }

    /**
     * Builds an unsaved alias for an existing abonado ID; fuente is kept as a parameter so callers
     * can build repeated aliases that differ only in fuente.
     */
    private static AbonadoAlias crearAlias(
            long idAbonado,
            String numeroOriginal,
            String claveNormalizada,
            String fuente
    ) {
        AbonadoAlias alias =
                new AbonadoAlias();
        alias.setIdAbonado(idAbonado);
        alias.setNumeroOriginal(numeroOriginal);
        alias.setClaveNormalizada(
                claveNormalizada
        );
        alias.setFuente(fuente);
        alias.setFechaAlta(FECHA);
        return alias;
    }

    /**
     * Used by both the control import and the transactional one; the fixed hash must be overridden
     * when a second, distinct import is wanted.
     */
    private static ImportacionDatos crearImportacion(
            long idAbonadoPrincipal
    ) {
        ImportacionDatos importacion =
                new ImportacionDatos();

        importacion.setFechaImportacion(FECHA);
        importacion.setTipoFuente(
                "REPORTE_OPERADOR_XLSX"
        );
        importacion.setNombreArchivo(
                "reporte-prueba.xlsx"
        );
        importacion.setHashArchivo(
                "HASH-PRUEBA-001"
        );
        importacion.setCantidadRegistros(0);
        importacion.setIdAbonadoPrincipal(
                idAbonadoPrincipal
        );
        importacion.setAbonadoDeclarado(
                "+54 9 2604 550101"
        );
        importacion.setClaveAbonadoDeclarado(
                "AR:2604550101"
        );
        importacion.setEstado("INICIADA");
        importacion.setDetalle(
                "Importacion creada por la prueba aislada."
        );
        // Both forensic references are left null, so the import depends only on the abonado passed
        // in.
        importacion.setIdFuenteForense(null);
        importacion.setIdOperacionForense(null);

        return importacion;
    }

    /**
     * idImportacion is a nullable Long so relations can be built with or without an import
     * reference.
     */
    private static EventoAbonado crearRelacion(
            int idEvento,
            long idAbonado,
            String origenAsignacion,
            Long idImportacion
    ) {
        EventoAbonado relacion =
                new EventoAbonado();

        relacion.setIdEvento(idEvento);
        relacion.setIdAbonado(idAbonado);
        relacion.setOrigenAsignacion(
                origenAsignacion
        );
        relacion.setIdImportacion(
                idImportacion
        );
        relacion.setFechaAsignacion(FECHA);

        return relacion;
    }

    /**
     * Inserts one event with fixed origen, destino and mode values, the given order and cell, and
     * returns its generated rowid as an int.
     */
    private static int insertarEvento(
            int orden,
            String idCelda
    ) throws SQLException {
        String sql =
                "INSERT INTO eventos_celda ("
                        + "orden, "
                        + "id_celda, "
                        + "origen, "
                        + "destino, "
                        + "modo_operacion, "
                        + "fecha_carga"
                        + ") "
                        + "VALUES (?, ?, ?, ?, ?, ?);";

        try (Connection con =
                     ConexionSQLite.obtenerConexion();
             PreparedStatement ps =
                     con.prepareStatement(sql)) {

            ps.setInt(1, orden);
            ps.setString(2, idCelda);
            // Origen and destino are the numeroMostrado values of the two abonados inserted in the
            // main scenario.
            ps.setString(
                    3,
                    "2604550101"
            );
            ps.setString(
                    4,
                    "2604000000"
            );
            ps.setString(5, "LLAMADAS");
            ps.setString(6, FECHA);
            ps.executeUpdate();

            // last_insert_rowid() is tracked per connection in SQLite, so it must be read on the
            // same connection that ran the INSERT.
            try (Statement st =
                         con.createStatement();
                 ResultSet rs =
                         st.executeQuery(
                                 "SELECT "
                                         + "last_insert_rowid() AS id_evento;"
                         )) {

                if (!rs.next()) {
                    throw new SQLException(
                            "No se obtuvo el ID del evento "
                                    + "de prueba."
                    );
                }

                long id =
                        rs.getLong(
                                "id_evento"
                        );

                // Guards the narrowing cast below; without it a rowid of 2147483648 would silently
                // become -2147483648.
                if (id > Integer.MAX_VALUE) {
                    throw new SQLException(
                            "El ID del evento excede "
                                    + "el rango Integer."
                    );
                }

                return (int) id;
            }
        }
    }

    /**
     * Deletes one event row directly so that the caller can observe the foreign-key effect on its
     * relations.
     */
    private static void eliminarEvento(
            int idEvento
    ) throws SQLException {
        try (Connection con =
                     ConexionSQLite.obtenerConexion();
             PreparedStatement ps =
                     con.prepareStatement(
                             "DELETE FROM eventos_celda "
                                     + "WHERE id_evento = ?;"
                     )) {

            ps.setInt(1, idEvento);
            ps.executeUpdate();
        }
    }

    /**
     * Deletes one import row directly; the caller checks the SET NULL and CASCADE effects that
     * follow.
     */
    private static void eliminarImportacion(
            long idImportacion
    ) throws SQLException {
        try (Connection con =
                     ConexionSQLite.obtenerConexion();
             PreparedStatement ps =
                     con.prepareStatement(
                             "DELETE FROM importaciones "
                                     + "WHERE id_importacion = ?;"
                     )) {

            ps.setLong(
                    1,
                    idImportacion
            );
            ps.executeUpdate();
        }
    }

    /**
     * Counts the rows of any table for checks that no DAO method covers, such as events, aliases
     * and import links.
     */
    private static long contarFilas(
            String tabla
    ) throws SQLException {
        // A table name cannot be bound as a parameter, so it is concatenated; the pattern limits
        // it to letters, digits and underscores and refuses an empty name, since + needs at least
        // one character.
        if (!tabla.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException(
                    "Nombre de tabla no valido."
            );
        }

        String sql =
                "SELECT COUNT(*) AS total "
                        + "FROM "
                        + tabla
                        + ";";

        try (Connection con =
                     ConexionSQLite.obtenerConexion();
             Statement st =
                     con.createStatement();
             ResultSet rs =
                     st.executeQuery(sql)) {

            // COUNT(*) returns one row even for an empty table; the 0L branch is only a fallback.
            return rs.next()
                    ? rs.getLong("total")
                    : 0L;
        }
    }

    /**
     * Asserts one condition and stops the whole run at the first false one.
     */
    private static void comprobar(
            boolean condicion,
            String descripcion
    ) {
        // The counter is increased before the test, so a failure names its own ordinal: if the
        // third check is false, the message reads "Fallo la comprobacion 3".
        comprobacionesRealizadas++;

        if (!condicion) {
            // IllegalStateException is unchecked, so it leaves any helper without a throws clause
            // and reaches the catch block in main.
            throw new IllegalStateException(
                    "Fallo la comprobacion "
                            + comprobacionesRealizadas
                            + ": "
                            + descripcion
            );
        }

        System.out.println(
                "[OK "
                        + comprobacionesRealizadas
                        + "] "
                        + descripcion
        );
    }
}
