/*
 * Runs a scripted check of ServicioAbonados against a fresh SQLite database, placed under a
 * temporary directory that temporarily replaces user.home. main saves user.home, points it at the
 * new directory, initializes the schema and then runs ejecutarPruebas, which goes through one long
 * ordered scenario: number normalization, subscriber creation and reuse, deactivation, event
 * assignment, an import, a rollback, a merge and the final audit checks. Each step relies on the
 * rows left by the steps before it, so the expected counts only hold in this order. The private
 * helpers read tables directly through ConexionSQLite to check what the service wrote. Every check
 * goes through comprobar, which numbers it with the shared static counter and stops the run at the
 * first false condition.
 */
package Testing.Abonados;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Modelo.Abonado;
import Modelo.AbonadoAlias;
import Modelo.ImportacionDatos;

import Servicios.NormalizadorNumeroAbonado;
import Servicios.ServicioAbonados;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

/**
 * Verifica el servicio aislado de la base nueva.
 *
 * El proceso comprueba:
 * - normalizacion de numeros de abonado;
 * - reutilizacion del mismo abonado para multiples presentaciones;
 * - creacion transaccional de importaciones;
 * - administracion manual de eventos: asignar, quitar y reasignar;
 * - seis eventos generales comienzan SIN ASIGNAR;
 * - un mismo evento puede pertenecer a dos abonados;
 * - los no asignados se recuperan por consulta;
 * - reactivacion por reaparicion y combinacion de abonados;
 * - auditoria para todas las operaciones sensibles;
 * - reversion completa cuando una operacion compuesta falla.
 */
public class Prueba_012_ServicioAbonados_V751 {

    /**
     * Shared by every comprobar call and never reset, so it numbers checks across the whole run;
     * main prints the final value and failure messages quote the number reached.
     */
    private static int comprobacionesRealizadas = 0;

    /**
     * Only the static main entry point is used, so the private constructor blocks instances.
     */
    private Prueba_012_ServicioAbonados_V751() {
        // Clase de prueba ejecutable; no debe instanciarse.
    }

    /**
     * Redirects user.home, initializes the database and runs the scenario; any failure is printed
     * and rethrown so the run ends abnormally, and user.home is restored in every case.
     */
    public static void main(String[] args) {
        // May be null; the finally block handles that case separately when restoring.
        String userHomeOriginal = System.getProperty("user.home");
        Path entornoPrueba = null;

        try {
            // The temporary directory is never deleted: the success path prints the database path
            // so the result can be inspected afterwards.
            entornoPrueba = Files.createTempDirectory(
                    "BELDELOR-Prueba_012_ServicioAbonados_V751-"
            );

            // This must happen before inicializar below, because the checks that follow expect
            // empty abonados and auditoria tables and so rely on the database being prepared under
            // the new home.
            System.setProperty(
                    "user.home",
                    entornoPrueba.toAbsolutePath().toString()
            );

            System.out.println("============================================================");
            System.out.println("PRUEBA AISLADA - SERVICIO DE ABONADOS");
            System.out.println("============================================================");
            System.out.println("Entorno temporal:");
            System.out.println(entornoPrueba.toAbsolutePath());
            System.out.println();

            // Schema setup has to finish before ejecutarPruebas, which inserts into eventos_celda
            // directly and counts rows in several tables.
            InicializadorBaseDatos.inicializar();
            ejecutarPruebas();

            System.out.println();
            System.out.println("============================================================");
            System.out.println("RESULTADO: TODAS LAS PRUEBAS DEL SERVICIO FUERON SUPERADAS");
            System.out.println("Comprobaciones realizadas: " + comprobacionesRealizadas);
            System.out.println("Base temporal conservada para inspeccion:");
            System.out.println(ConexionSQLite.obtenerRutaBaseDatos());
            System.out.println("============================================================");

        } catch (Exception e) {
            System.err.println();
            System.err.println("============================================================");
            System.err.println("RESULTADO: LA PRUEBA DEL SERVICIO FALLO");
            System.err.println("============================================================");
            e.printStackTrace();
            throw new RuntimeException(
                    "Fallo la prueba aislada del servicio de abonados.",
                    e
            );
        } finally {
            // System.setProperty rejects a null value, so a property that was originally absent is
            // cleared instead of set back.
            if (userHomeOriginal == null) {
                System.clearProperty("user.home");
            } else {
                System.setProperty("user.home", userHomeOriginal);
            }

            // The restore message is printed only when the temporary directory was created; the
            // property itself is restored in both cases.
            if (entornoPrueba != null) {
                System.out.println();
                System.out.println("El user.home original fue restaurado.");
            }
        }
    }

    /**
     * One linear scenario on a single service instance. Event and subscriber IDs from earlier
     * sections are reused later, and each expected count (aliases, unassigned events, audit
     * actions) depends on everything done before it.
     */
    private static void ejecutarPruebas() throws SQLException {
        // Runs first because it needs no database and fixes the key equivalences that the later
        // reuse checks depend on.
        probarNormalizador();

        // The mode passed here is checked near the end: every audit row must carry it.
        ServicioAbonados servicio = new ServicioAbonados("LLAMADAS");

        // Confirms the temporary database starts empty, so the exact counts later on are
        // meaningful.
        comprobar(
                contarFilas("abonados") == 0,
                "La persistencia de abonados comienza vacia."
        );
        comprobar(
                contarFilas("auditoria_operaciones") == 0,
                "La auditoria comienza vacia."
        );

        // --------------------------------------------------------------
        // Creacion y reutilizacion por normalizacion
        // --------------------------------------------------------------
        Abonado abonadoUno = servicio.obtenerOCrearAbonado(
                "+54 9 2604 012345",
                "Linea principal",
                "Abonado preparado por la prueba.",
                "DATOS_BUSCADOS"
        );

        // The returned model must already carry the generated ID, because later calls use it
        // directly.
        comprobar(
                abonadoUno.getIdAbonado() != null && abonadoUno.getIdAbonado() > 0,
                "El servicio creo el primer abonado y devolvio su ID."
        );
        // "+54 9 2604 012345" is stored under the same key that probarNormalizador expects for
        // this number.
        comprobar(
                "AR:2604012345".equals(abonadoUno.getClaveNormalizada()),
                "El abonado fue guardado con su clave argentina."
        );
        comprobar(
                abonadoUno.isActivo(),
                "El abonado nuevo quedo activo."
        );
        comprobar(
                contarFilas("abonados") == 1,
                "La creacion inserto una sola fila en abonados."
        );
        // The first alias comes from the presentation used to create the row; the next two steps
        // raise the count to 2 and then 3.
        comprobar(
                servicio.listarAliases(abonadoUno.getIdAbonado().longValue()).size() == 1,
                "La presentacion original se registro como alias."
        );
        comprobar(
                contarAccion("CREAR_ABONADO") == 1,
                "La creacion quedo registrada en auditoria."
        );

        // "542604012345" normalizes to the same key as the first number, so the existing row is
        // returned and only a second alias is added; the new descriptive alias and the empty
        // observation are not applied to it.
        Abonado mismaLinea = servicio.obtenerOCrearAbonado(
                "542604012345",
                "Alias que no debe reemplazar al existente",
                "",
                "CRITERIO_BUSQUEDA"
        );

        comprobar(
                mismaLinea.getIdAbonado().equals(abonadoUno.getIdAbonado()),
                "Otra presentacion reutilizo el mismo abonado."
        );
        comprobar(
                contarFilas("abonados") == 1,
                "La variante no duplico el abonado."
        );
        comprobar(
                servicio.listarAliases(abonadoUno.getIdAbonado().longValue()).size() == 2,
                "La nueva presentacion se conservo como alias."
        );
        comprobar(
                "Linea principal".equals(mismaLinea.getAlias()),
                "La reutilizacion no reemplazo el alias descriptivo existente."
        );

        // A third written form of the same number (with the 549 prefix) must resolve to the same
        // row.
        Abonado encontradoPorOtraVariante = servicio.buscarPorNumero(
                "5492604012345"
        );
        comprobar(
                encontradoPorOtraVariante.getIdAbonado()
                        .equals(abonadoUno.getIdAbonado()),
                "La busqueda resolvio el abonado por otra variante."
        );

        // Only the displayed number and the descriptive fields change; the key still comes from
        // the original presentation.
        Abonado actualizado = servicio.actualizarDatosAbonado(
                abonadoUno.getIdAbonado(),
                "2604 012345",
                "Abonado investigado",
                "Observacion actualizada"
        );

        comprobar(
                "2604 012345".equals(actualizado.getNumeroMostrado()),
                "Se actualizo el numero mostrado sin cambiar la clave."
        );
        comprobar(
                "AR:2604012345".equals(actualizado.getClaveNormalizada()),
                "La actualizacion descriptiva conservo la clave principal."
        );
        // "2604 012345" is a new presentation, so it becomes the third alias even though its key
        // is unchanged.
        comprobar(
                servicio.listarAliases(abonadoUno.getIdAbonado().longValue()).size() == 3,
                "El nuevo numero mostrado tambien quedo como alias."
        );

        // --------------------------------------------------------------
        // Desactivacion y reaparicion automatica
        // --------------------------------------------------------------
        comprobar(
                servicio.desactivarAbonado(abonadoUno.getIdAbonado()),
                "El servicio desactivo el abonado."
        );
        // Deactivation keeps the row: it can still be read by ID with the active flag off.
        comprobar(
                !servicio.obtenerPorId(abonadoUno.getIdAbonado()).isActivo(),
                "La desactivacion no elimino el registro."
        );
        // A second deactivation returns false, and the DESACTIVAR_ABONADO total checked at the end
        // does not count it.
        comprobar(
                !servicio.desactivarAbonado(abonadoUno.getIdAbonado()),
                "Desactivar nuevamente no genero una modificacion ficticia."
        );

        // The two-argument overload passes only the number and the origin label; since the key
        // matches an inactive row, that row is reactivated instead of a new one being created.
        Abonado reactivado = servicio.obtenerOCrearAbonado(
                "2604012345",
                "REAPARICION_REPORTE"
        );

        comprobar(
                reactivado.getIdAbonado().equals(abonadoUno.getIdAbonado()),
                "La reaparicion recupero el mismo ID desactivado."
        );
        comprobar(
                reactivado.isActivo(),
                "La reaparicion reactivo automaticamente el abonado."
        );
        comprobar(
                contarAccion("REACTIVAR_ABONADO") == 1,
                "La reactivacion automatica quedo auditada."
        );

        // A different number with no matching key, so a second row is created and the row count
        // becomes 2.
        Abonado abonadoDos = servicio.obtenerOCrearAbonado(
                "2604000000",
                "Linea secundaria",
                "",
                "CLIENTES"
        );
        comprobar(
                contarFilas("abonados") == 2,
                "Se creo un segundo abonado diferente."
        );

        // Flag pattern: the check passes only if registrarAlias throws IllegalStateException, here
        // because the key already belongs to the other active subscriber.
        boolean conflictoAlias = false;
        try {
            servicio.registrarAlias(
                    abonadoDos.getIdAbonado(),
                    "+54 9 2604 012345",
                    "PRUEBA_CONFLICTO"
            );
        } catch (IllegalStateException e) {
            conflictoAlias = true;
        }
        comprobar(
                conflictoAlias,
                "El servicio impidio compartir una clave entre abonados activos."
        );
        // The rejected alias must not be left behind; abonadoDos keeps only the alias from its own
        // creation.
        comprobar(
                servicio.listarAliases(abonadoDos.getIdAbonado().longValue()).size() == 1,
                "El conflicto no inserto un alias incorrecto."
        );

        // --------------------------------------------------------------
        // Seis eventos iniciales sin asignar
        // --------------------------------------------------------------
        int eventoUno = insertarEvento(1, "CELDA-001");
        // The events are inserted with plain SQL, not through the service, so they start with no
        // subscriber relations.
        int eventoDos = insertarEvento(2, "CELDA-002");
        int eventoTres = insertarEvento(3, "CELDA-003");
        int eventoCuatro = insertarEvento(4, "CELDA-004");
        int eventoCinco = insertarEvento(5, "CELDA-005");
        int eventoSeis = insertarEvento(6, "CELDA-006");

        comprobar(
                contarFilas("eventos_celda") == 6,
                "Se prepararon seis eventos generales."
        );
        // With no rows in evento_abonado yet, all six inserted events count as unassigned.
        comprobar(
                servicio.contarEventosSinAsignar() == 6,
                "Los seis eventos comenzaron SIN ASIGNAR."
        );

        // --------------------------------------------------------------
        // Asignacion por lote con IDs repetidos y evento compartido
        // --------------------------------------------------------------
        List<Integer> primerLote = Arrays.asList(
                eventoUno,
                eventoDos,
                eventoUno
        );

        // The list holds eventoUno twice; after removing duplicates only eventoUno and eventoDos
        // get a relation, so the returned count of new relations is 2.
        comprobar(
                servicio.asignarEventos(
                        abonadoUno.getIdAbonado().longValue(),
                        primerLote,
                        "MANUAL",
                        null
                ) == 2,
                "El lote elimino IDs repetidos y creo dos relaciones."
        );
        // Both relations already exist, so repeating the same batch creates nothing and returns 0.
        comprobar(
                servicio.asignarEventos(
                        abonadoUno.getIdAbonado().longValue(),
                        primerLote,
                        "MANUAL",
                        null
                ) == 0,
                "Repetir el lote no duplico relaciones."
        );
        // eventoUno already belongs to abonadoUno; a second relation to abonadoDos with a
        // different origin is accepted, so one event can belong to two subscribers.
        comprobar(
                servicio.asignarEvento(
                        eventoUno,
                        abonadoDos.getIdAbonado(),
                        "INFERIDA_DESTINO",
                        null
                ),
                "Un mismo evento pudo pertenecer a dos abonados."
        );
        comprobar(
                servicio.listarAsignacionesPorEvento(eventoUno).size() == 2,
                "El evento contiene sus dos relaciones."
        );
        // 6 events minus eventoUno and eventoDos gives 4; eventoUno counts once even though it has
        // two relations.
        comprobar(
                servicio.contarEventosSinAsignar() == 4,
                "Las asignaciones retiraron dos eventos de SIN ASIGNAR."
        );

        // --------------------------------------------------------------
        // Quitar relaciones manualmente sin eliminar eventos generales
        // --------------------------------------------------------------
        comprobar(
                servicio.quitarEvento(eventoDos, abonadoUno.getIdAbonado()),
                "Se quito la relacion indicada."
        );
        // Removing a relation must leave the eventos_celda row in place.
        comprobar(
                contarFilas("eventos_celda") == 6,
                "Quitar la relacion no elimino el evento general."
        );
        // eventoDos had only the one relation, so it is unassigned again: 4 + 1 = 5.
        comprobar(
                servicio.contarEventosSinAsignar() == 5,
                "Al perder su ultima relacion el evento volvio a SIN ASIGNAR."
        );
        // eventoUno already belongs to the destination, so reassignment only drops the origin
        // relation; the return value 1 counts that removed relation.
        comprobar(
                servicio.reasignarEventos(
                        abonadoUno.getIdAbonado().longValue(),
                        abonadoDos.getIdAbonado().longValue(),
                        Arrays.asList(eventoUno),
                        null
                ) == 1,
                "La reasignacion retiro la relacion del abonado origen."
        );
        // After reassignment eventoUno has one relation, to abonadoDos, instead of two.
        comprobar(
                servicio.listarAsignacionesPorEvento(eventoUno).size() == 1,
                "La relacion ya existente en destino no se duplico."
        );
        comprobar(
                servicio.listarAsignacionesPorEvento(eventoUno)
                        .get(0)
                        .getIdAbonado()
                        .equals(abonadoDos.getIdAbonado()),
                "El evento quedo solamente en el abonado destino."
        );

        // --------------------------------------------------------------
        // Importacion dentro de una sola transaccion
        // --------------------------------------------------------------
        ImportacionDatos importacion = nuevaImportacion(
                "reporte-operador.xlsx",
                "HASH-SERVICIO-001"
        );

        // The declared number is another form of abonadoUno's key, so no subscriber is created;
        // the empty alias and observation strings and the events 3 and 4 are all applied in one
        // transaction.
        ServicioAbonados.ResultadoImportacionAbonado resultadoImportacion =
                servicio.registrarImportacionConAbonadoPrincipal(
                        importacion,
                        "5492604012345",
                        "",
                        "",
                        "REPORTE_OPERADOR",
                        Arrays.asList(eventoTres, eventoCuatro),
                        "AUTOMATICA_REPORTE_OPERADOR"
                );

        // The service writes the generated ID back into the model passed in; the rollback test
        // checks the opposite case.
        comprobar(
                importacion.getIdImportacion() != null
                        && importacion.getIdImportacion() > 0,
                "La importacion atomica devolvio y copio su ID."
        );
        comprobar(
                resultadoImportacion.getAbonado().getIdAbonado()
                        .equals(abonadoUno.getIdAbonado()),
                "La importacion reutilizo el abonado principal."
        );
        comprobar(
                !resultadoImportacion.isAbonadoCreado(),
                "El resultado informa que el abonado ya existia."
        );
        comprobar(
                resultadoImportacion.isVinculoCreado(),
                "Se creo el vinculo principal de la importacion."
        );
        comprobar(
                resultadoImportacion.getCantidadEventosAsignados() == 2,
                "Los dos eventos importados quedaron asignados."
        );
        comprobar(
                importacion.getIdAbonadoPrincipal()
                        .equals(abonadoUno.getIdAbonado()),
                "La importacion conservo el ID del abonado principal."
        );
        comprobar(
                "AR:2604012345".equals(
                        importacion.getClaveAbonadoDeclarado()
                ),
                "La importacion conservo la clave del numero declarado."
        );
        // nuevaImportacion leaves the date empty, so a non-empty value here must come from the
        // service.
        comprobar(
                !importacion.getFechaImportacion().isEmpty(),
                "El servicio genero automaticamente la fecha de importacion."
        );
        // nuevaImportacion also leaves the status empty, so INICIADA is the default the service
        // fills in.
        comprobar(
                "INICIADA".equals(importacion.getEstado()),
                "El estado vacio se completo como INICIADA."
        );
        comprobar(
                contarFilas("importacion_abonado") == 1,
                "La importacion contiene su vinculo principal."
        );
        // abonadoUno now holds only events 3 and 4: eventoUno moved to abonadoDos and eventoDos
        // was removed.
        comprobar(
                servicio.contarEventosPorAbonado(
                        abonadoUno.getIdAbonado().longValue()
                ) == 2,
                "El abonado principal contiene sus eventos importados."
        );

        // Overwrites status, detail and record count of the existing import and returns the
        // reloaded model.
        ImportacionDatos completada = servicio.actualizarResultadoImportacion(
                importacion.getIdImportacion(),
                "COMPLETADA",
                "Importacion finalizada por la prueba.",
                2
        );
        comprobar(
                "COMPLETADA".equals(completada.getEstado()),
                "Se actualizo el estado final de la importacion."
        );
        comprobar(
                completada.getCantidadRegistros() == 2,
                "Se actualizo la cantidad final de registros."
        );

        // --------------------------------------------------------------
        // Vinculo adicional dentro de la misma importacion
        // --------------------------------------------------------------
        comprobar(
                servicio.vincularAbonadoAImportacion(
                        importacion.getIdImportacion().longValue(),
                        abonadoDos.getIdAbonado().longValue(),
                        "DETECTADO_TRAFICO",
                        "542604000000",
                        Arrays.asList(eventoCinco),
                        "INFERIDA_DESTINO"
                ) == 1,
                "La importacion admitio un segundo abonado detectado."
        );
        // The same import now links two subscribers: the declared principal and the one added by
        // traffic.
        comprobar(
                contarFilas("importacion_abonado") == 2,
                "La misma importacion conserva dos abonados."
        );
        // abonadoDos holds eventoUno (from the reassignment) plus eventoCinco, giving 2.
        comprobar(
                servicio.contarEventosPorAbonado(
                        abonadoDos.getIdAbonado().longValue()
                ) == 2,
                "El segundo abonado contiene sus dos eventos."
        );

        // --------------------------------------------------------------
        // Rollback: el evento inexistente no deja importacion ni auditoria
        // --------------------------------------------------------------
        probarRollbackIntegral(
                servicio,
                eventoSeis,
                contarFilas("abonados"),
                contarFilas("importaciones"),
                contarFilas("auditoria_operaciones")
        );

        // --------------------------------------------------------------
        // Combinar abonados conservando origen desactivado y sin eventos
        // --------------------------------------------------------------
        Abonado combinado = servicio.combinarAbonados(
                abonadoDos.getIdAbonado(),
                abonadoUno.getIdAbonado()
        );

        // abonadoDos is the origin and abonadoUno the destination; the returned model is the
        // destination.
        comprobar(
                combinado.getIdAbonado().equals(abonadoUno.getIdAbonado()),
                "La combinacion devolvio el abonado destino."
        );
        // The origin row is kept but deactivated, not deleted.
        comprobar(
                !servicio.obtenerPorId(abonadoDos.getIdAbonado())
                        .isActivo(),
                "El abonado origen se conservo desactivado."
        );
        comprobar(
                servicio.contarEventosPorAbonado(
                        abonadoDos.getIdAbonado().longValue()
                ) == 0,
                "El abonado origen ya no conserva relaciones de eventos."
        );
        // Destination total: its own events 3 and 4 plus eventoUno and eventoCinco from the origin
        // makes 4.
        comprobar(
                servicio.contarEventosPorAbonado(
                        abonadoUno.getIdAbonado().longValue()
                ) == 4,
                "El destino recibio todas las relaciones del origen."
        );
        // The origin's number now resolves to the destination, which is the only active match.
        comprobar(
                servicio.buscarPorNumero("2604000000")
                        .getIdAbonado()
                        .equals(abonadoUno.getIdAbonado()),
                "El numero del origen ahora resuelve al destino activo."
        );
        // Both import links pointed at the same import; moving the origin's link onto the
        // destination leaves one row.
        comprobar(
                contarFilas("importacion_abonado") == 1,
                "La combinacion consolido el vinculo duplicado de importacion."
        );
        // obtenerLong returns a primitive long, so the boxed ID is unboxed and compared by value,
        // not by reference.
        comprobar(
                obtenerLong(
                        "SELECT id_abonado_principal FROM importaciones "
                                + "WHERE id_importacion = ?;",
                        importacion.getIdImportacion()
                ) == abonadoUno.getIdAbonado(),
                "El abonado principal de la importacion apunta al destino."
        );

        // A later form of the origin's number is resolved to the merged destination instead of
        // reviving the origin or creating a third row.
        Abonado variantePosterior = servicio.obtenerOCrearAbonado(
                "+54 9 2604 000000",
                "TRAFICO_POSTERIOR_COMBINACION"
        );
        comprobar(
                variantePosterior.getIdAbonado()
                        .equals(abonadoUno.getIdAbonado()),
                "Una variante posterior reutilizo el abonado combinado."
        );
        comprobar(
                contarFilas("abonados") == 2,
                "La variante posterior no creo un tercer abonado."
        );

        // Eventos sin asignar finales = 6 menos 4 asignados = 2
        comprobar(
                servicio.contarEventosSinAsignar() == 2,
                "La vista SIN ASIGNAR conserva solamente eventos 2 y 6."
        );
        // The two zero arguments go to the paginated query, and the check below expects the
        // complete two-element result.
        List<Integer> sinAsignar = servicio.listarIdsEventosSinAsignar(0, 0);
        comprobar(
                sinAsignar.contains(eventoDos)
                        && sinAsignar.contains(eventoSeis)
                        && sinAsignar.size() == 2,
                "La consulta paginable devolvio los eventos sin asignar."
        );

        // --------------------------------------------------------------
        // Asignacion a abonado inactivo: se rechaza y luego se reactiva
        // explicitamente
        // --------------------------------------------------------------
        comprobar(
                servicio.desactivarAbonado(abonadoUno.getIdAbonado()),
                "Se desactivo el abonado combinado sin quitar relaciones."
        );
        // Deactivation differs from a merge: the subscriber's four relations stay in place.
        comprobar(
                servicio.contarEventosPorAbonado(
                        abonadoUno.getIdAbonado().longValue()
                ) == 4,
                "La desactivacion conservo todas las relaciones."
        );

        // Same flag pattern as the alias conflict: assigning to an inactive subscriber must throw
        // IllegalStateException.
        boolean rechazoAsignacionInactivo = false;
        try {
            servicio.asignarEvento(
                    eventoSeis,
                    abonadoUno.getIdAbonado(),
                    "MANUAL",
                    null
            );
        } catch (IllegalStateException e) {
            rechazoAsignacionInactivo = true;
        }
        comprobar(
                rechazoAsignacionInactivo,
                "No se permitio asignar eventos a un abonado desactivado."
        );
        // The rejected assignment left eventoSeis unassigned, so the total stays at 2 (eventoDos
        // and eventoSeis).
        comprobar(
                servicio.contarEventosSinAsignar() == 2,
                "El rechazo no modifico SIN ASIGNAR."
        );

        // Reactivation is done explicitly here, not through a reappearing number as earlier.
        comprobar(
                servicio.reactivarAbonado(abonadoUno.getIdAbonado()),
                "El abonado pudo reactivarse explicitamente."
        );

        // --------------------------------------------------------------
        // Auditoria, contratos y restricciones finales
        // --------------------------------------------------------------
        comprobar(
                contarAccion("ASIGNAR_EVENTOS_ABONADO") >= 1,
                "La asignacion de eventos quedo auditada."
        );
        // Only one quitarEvento call succeeded, so exactly one row is expected; reassignment has
        // its own action name.
        comprobar(
                contarAccion("QUITAR_EVENTOS_ABONADO") == 1,
                "La quita de eventos quedo auditada."
        );
        comprobar(
                contarAccion("REASIGNAR_EVENTOS") == 1,
                "La reasignacion quedo auditada."
        );
        // At least two: the atomic import with its principal subscriber and the later extra link;
        // the rolled-back import left none.
        comprobar(
                contarAccion("IMPORTAR_CON_ABONADO") >= 2,
                "Las vinculaciones de importacion quedaron auditadas."
        );
        comprobar(
                contarAccion("COMBINAR_ABONADOS") == 1,
                "La combinacion quedo auditada."
        );
        // Three rows are expected although only two explicit desactivarAbonado calls succeeded and
        // the repeated call added none, so the merge's deactivation of its origin is counted too.
        comprobar(
                contarAccion("DESACTIVAR_ABONADO") == 3,
                "Las tres desactivaciones reales quedaron auditadas."
        );

        // Every audit row, whatever the operation, must be stored under the ABONADOS module.
        comprobar(
                contarAuditoriasFueraDelModulo() == 0,
                "Todas las auditorias de la prueba usan el modulo ABONADOS."
        );
        comprobar(
                contarAuditoriasSinFecha() == 0,
                "Todas las auditorias poseen fecha interna automatica."
        );
        // Compares the rows with the constructor's mode against the table total, so a single row
        // with another mode makes the check fail.
        comprobar(
                contarAuditoriasConModo("LLAMADAS")
                        == contarFilas("auditoria_operaciones"),
                "El servicio conservo el modo de operacion de auditoria."
        );

        // Called here with the ID object itself, whereas earlier calls passed longValue().
        List<AbonadoAlias> aliasesFinales =
                servicio.listarAliases(abonadoUno.getIdAbonado());
        comprobar(
                !aliasesFinales.isEmpty(),
                "El abonado combinado conserva sus variantes conocidas."
        );
        // Covers every alias in the table, including those moved during the merge.
        comprobar(
                contarAliasesSinFecha() == 0,
                "Todos los alias poseen fecha interna automatica."
        );
        comprobar(
                contarRelacionesSinFecha() == 0,
                "Todas las asignaciones poseen fecha interna automatica."
        );
    }

    /**
     * Pins the key formats the service relies on: AR: for national numbers, INT: for explicitly
     * international ones, NUM: for digits with no recognized prefix, and an empty string when
     * there is nothing to normalize.
     */
    private static void probarNormalizador() {
        NormalizadorNumeroAbonado normalizador =
                new NormalizadorNumeroAbonado();
        // Every Argentine form below must reduce to this key.
        String claveEsperada = "AR:2604012345";

        comprobar(
                claveEsperada.equals(normalizador.normalizar("2604012345")),
                "El numero nacional produce la clave argentina."
        );
        // "542604012345" has 12 digits; removing "54" leaves the 10-digit national number, so the
        // AR: key follows.
        comprobar(
                claveEsperada.equals(normalizador.normalizar("542604012345")),
                "El prefijo 54 se elimina cuando quedan diez digitos."
        );
        // "5492604012345": removing "549" leaves the same 10 digits.
        comprobar(
                claveEsperada.equals(
                        normalizador.normalizar("5492604012345")
                ),
                "El prefijo movil 549 se elimina correctamente."
        );
        comprobar(
                claveEsperada.equals(
                        normalizador.normalizar("+54 9 2604 012345")
                ),
                "Los separadores no alteran la equivalencia."
        );
        // "00" works as the international prefix: "00 54 9 2604 012345" reduces to the same key as
        // the "+54 9" form.
        comprobar(
                claveEsperada.equals(
                        normalizador.normalizar("00 54 9 2604 012345")
                ),
                "El prefijo internacional 00 se reconoce."
        );
        comprobar(
                claveEsperada.equals(
                        normalizador.normalizar("ar:2604012345")
                ),
                "Una clave argentina ya prefijada es idempotente."
        );
        comprobar(
                normalizador.sonEquivalentes(
                        "2604012345",
                        "+54 9 2604 012345"
                ),
                "Las variantes argentinas se consideran equivalentes."
        );

        // With an explicit "+" and a country code other than 54, the digits keep the country code
        // under INT:.
        comprobar(
                "INT:59899123456".equals(
                        normalizador.normalizar("+598 99 123 456")
                ),
                "Un numero extranjero explicito conserva su pais."
        );
        comprobar(
                "INT:59899123456".equals(
                        normalizador.normalizar("00 598 99 123 456")
                ),
                "Las dos notaciones internacionales son equivalentes."
        );
        comprobar(
                "INT:59899123456".equals(
                        normalizador.normalizar("int:59899123456")
                ),
                "Una clave internacional ya prefijada es idempotente."
        );
        // The same digits without "+" or "00" are not treated as international and get the neutral
        // NUM: prefix.
        comprobar(
                "NUM:59899123456".equals(
                        normalizador.normalizar("59899123456")
                ),
                "Sin prefijo explicito se conserva una clave numerica neutral."
        );

        // A leading 0 means the number is not read as a 10-digit national one, so it stays NUM:
        // with its 11 digits.
        comprobar(
                "NUM:02604012345".equals(
                        normalizador.normalizar("02604 012345")
                ),
                "El prefijo historico 0 no se elimina automaticamente."
        );
        // The inner "15" is kept as well, giving 12 digits under NUM: instead of AR:2604012345.
        comprobar(
                "NUM:260415012345".equals(
                        normalizador.normalizar("2604 15 012345")
                ),
                "El indicador historico 15 no se elimina automaticamente."
        );
        comprobar(
                "".equals(normalizador.normalizar("SIN NUMERO")),
                "Un texto sin digitos no genera una clave."
        );
        // "00" with nothing after it yields an empty key, the same result as text without digits.
        comprobar(
                "".equals(normalizador.normalizar("00")),
                "El prefijo 00 aislado no genera una clave vacia prefijada."
        );
        comprobar(
                !normalizador.esNormalizable(null),
                "Un valor nulo no es normalizable."
        );
        // The digits of "+54 (9) 2604-012345" are "5492604012345"; substring(3) drops "549" and
        // leaves "2604012345".
        comprobar(
                "2604012345".equals(
                        normalizador.extraerDigitos("+54 (9) 2604-012345")
                                .substring(3)
                ),
                "La extraccion conserva solamente digitos."
        );
    }

    /**
     * The caller passes counts taken just before the call; the failed import must leave each of
     * them unchanged.
     */
    private static void probarRollbackIntegral(
            ServicioAbonados servicio,
            int idEventoValido,
            long abonadosAntes,
            long importacionesAntes,
            long auditoriasAntes
    ) throws SQLException {
        ImportacionDatos fallida = nuevaImportacion(
                "reporte-con-error.xlsx",
                "HASH-SERVICIO-ROLLBACK"
        );

        boolean falloEsperado = false;
        try {
            // The batch pairs a real event with an ID that no inserted event has; the failure on
            // the second one must also undo the new subscriber, the import and the first
            // assignment.
            servicio.registrarImportacionConAbonadoPrincipal(
                    fallida,
                    "2604111111",
                    "Temporal",
                    "Debe desaparecer con rollback.",
                    "PRUEBA_ROLLBACK",
                    Arrays.asList(idEventoValido, 999999999),
                    "AUTOMATICA_REPORTE_OPERADOR"
            );
        } catch (RuntimeException e) {
            // Catches RuntimeException, a wider type than the IllegalStateException in the other
            // flag checks, since only the fact that it fails matters here.
            falloEsperado = true;
        }

        comprobar(
                falloEsperado,
                "Un evento inexistente hizo fallar la operacion compuesta."
        );
        comprobar(
                contarFilas("abonados") == abonadosAntes,
                "El rollback retiro el abonado temporal."
        );
        // A lookup of the number must return null, so no subscriber or alias row for it survived.
        comprobar(
                servicio.buscarPorNumero("2604111111") == null,
                "El numero temporal no puede recuperarse tras el rollback."
        );
        comprobar(
                contarFilas("importaciones") == importacionesAntes,
                "El rollback retiro la importacion temporal."
        );
        comprobar(
                contarFilas("auditoria_operaciones") == auditoriasAntes,
                "El rollback retiro tambien sus auditorias."
        );
        // The model must not keep an ID from an insert that was rolled back.
        comprobar(
                fallida.getIdImportacion() == null,
                "El modelo entregado no recibio un ID de una fila revertida."
        );
        // Still 2: eventoSeis, the valid event of the failed batch, was not assigned, and
        // eventoDos is unaffected.
        comprobar(
                servicio.contarEventosSinAsignar() == 2,
                "El evento valido del lote fallido continuo SIN ASIGNAR."
        );
    }

    /**
     * Empty date and status are deliberate: the successful import checks that the service fills
     * both in.
     */
    private static ImportacionDatos nuevaImportacion(
            String nombreArchivo,
            String hash
    ) {
        ImportacionDatos importacion = new ImportacionDatos();
        importacion.setFechaImportacion("");
        importacion.setTipoFuente("REPORTE_OPERADOR_XLSX");
        importacion.setNombreArchivo(nombreArchivo);
        importacion.setHashArchivo(hash);
        importacion.setCantidadRegistros(0);
        importacion.setEstado("");
        importacion.setDetalle("Importacion creada por prueba de servicio.");
        importacion.setIdFuenteForense(null);
        importacion.setIdOperacionForense(null);
        return importacion;
    }

    /**
     * Inserts an event straight into eventos_celda with origin and destination fixed to the two
     * test subscribers' numbers and mode LLAMADAS, and returns its generated ID.
     */
    private static int insertarEvento(int orden, String idCelda)
            throws SQLException {
        String sql =
                "INSERT INTO eventos_celda "
                        + "(orden, id_celda, origen, destino, modo_operacion, "
                        + "fecha_carga) VALUES (?, ?, ?, ?, ?, ?);";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, orden);
            ps.setString(2, idCelda);
            ps.setString(3, "2604012345");
            ps.setString(4, "2604000000");
            ps.setString(5, "LLAMADAS");
            ps.setString(6, "2026-07-21 23:00:00");
            ps.executeUpdate();

            // last_insert_rowid() is per connection in SQLite, so it has to be read on the same
            // connection that did the insert.
            try (Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery(
                         "SELECT last_insert_rowid() AS id_evento;")) {
                if (!rs.next()) {
                    throw new SQLException(
                            "No se obtuvo el ID del evento de prueba."
                    );
                }
                long id = rs.getLong("id_evento");
                // The rowid is a long but the service APIs take event IDs as int, so an
                // out-of-range value fails instead of being truncated.
                if (id > Integer.MAX_VALUE) {
                    throw new SQLException(
                            "El ID del evento excede el rango Integer."
                    );
                }
                return (int) id;
            }
        }
    }

    /**
     * Counts audit rows for one action; the action goes in as a bound parameter, and 0 is returned
     * if no row comes back.
     */
    private static long contarAccion(String accion) throws SQLException {
        String sql =
                "SELECT COUNT(*) AS total FROM auditoria_operaciones "
                        + "WHERE accion = ?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, accion);
            try (var rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong("total") : 0L;
            }
        }
    }

    /**
     * Matches rows whose module is anything other than ABONADOS; rows with a NULL module do not
     * satisfy "<>" in SQL and are not counted.
     */
    private static long contarAuditoriasFueraDelModulo()
            throws SQLException {
        return contarConsulta(
                "SELECT COUNT(*) AS total FROM auditoria_operaciones "
                        + "WHERE modulo <> 'ABONADOS';"
        );
    }

    /**
     * An empty or whitespace-only date counts as missing, the same as NULL.
     */
    private static long contarAuditoriasSinFecha() throws SQLException {
        return contarConsulta(
                "SELECT COUNT(*) AS total FROM auditoria_operaciones "
                        + "WHERE fecha_hora IS NULL OR trim(fecha_hora) = '';"
        );
    }

    /**
     * Same pattern as contarAccion, but filtering on the mode column.
     */
    private static long contarAuditoriasConModo(String modo)
            throws SQLException {
        String sql =
                "SELECT COUNT(*) AS total FROM auditoria_operaciones "
                        + "WHERE modo_operacion = ?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, modo);
            try (var rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong("total") : 0L;
            }
        }
    }

    /**
     * Same blank-or-NULL rule as the audit date, applied to alias creation dates.
     */
    private static long contarAliasesSinFecha() throws SQLException {
        return contarConsulta(
                "SELECT COUNT(*) AS total FROM abonado_aliases "
                        + "WHERE fecha_alta IS NULL OR trim(fecha_alta) = '';"
        );
    }

    /**
     * Same rule for the assignment date of each event-subscriber relation.
     */
    private static long contarRelacionesSinFecha() throws SQLException {
        return contarConsulta(
                "SELECT COUNT(*) AS total FROM evento_abonado "
                        + "WHERE fecha_asignacion IS NULL "
                        + "OR trim(fecha_asignacion) = '';"
        );
    }

    /**
     * A table name cannot be a bound parameter, so only letters, digits and underscores are
     * allowed before it is joined into the SQL.
     */
    private static long contarFilas(String tabla) throws SQLException {
        if (!tabla.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Nombre de tabla no valido.");
        }
        return contarConsulta(
                "SELECT COUNT(*) AS total FROM " + tabla + ";"
        );
    }

    /**
     * Every query passed here must name its count column "total"; an empty result gives 0.
     */
    private static long contarConsulta(String sql) throws SQLException {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             var rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getLong("total") : 0L;
        }
    }

    /**
     * Unlike the counters, a missing row is an error, because the caller compares the value with a
     * known ID.
     */
    private static long obtenerLong(String sql, long parametro)
            throws SQLException {
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, parametro);
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException(
                            "La consulta no devolvio el valor esperado."
                    );
                }
                return rs.getLong(1);
            }
        }
    }

    /**
     * Increments before testing, so a failure message carries the number of the failing check; the
     * exception ends the scenario and is handled in main.
     */
    private static void comprobar(boolean condicion, String descripcion) {
        comprobacionesRealizadas++;
        if (!condicion) {
            throw new IllegalStateException(
                    "Fallo la comprobacion "
                            + comprobacionesRealizadas
                            + ": "
                            + descripcion
            );
        }
        System.out.println("[OK " + comprobacionesRealizadas + "] "
                + descripcion);
    }
}
