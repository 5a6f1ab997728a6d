/*
 * Loads one spreadsheet into SQLite through one of two destinations: event and detail tables, or
 * separate other-source tables when the request's source type is routed there. A JVM-wide lock
 * lets only one import or reversal run at a time. The flow is: check the request, prepare the
 * schema, and flag any leftover in-progress lots. It then writes the lot row on its own connection
 * and opens a transaction. Rows stream from ProcesadorExcelUniversal into a batch receiver, hashes
 * and counts are checked again, the lot is marked COMPLETADA, and the transaction commits.
 * Cancellation or failure rolls back and records CANCELADA or FALLIDA on the lot row outside the
 * transaction. Two reversal methods delete a completed lot's rows and mark it REVERTIDA.
 */
package Servicios;

import BaseDatos.ConexionSQLite;
import BaseDatos.MigradorImportacionUniversal;

import DAO.EventoImportacionUniversalDAO;
import DAO.ImportacionDAO;
import DAO.OtrasFuentesDAO;

import Mibelio.ControlCancelacionImportacionUniversal;
import Mibelio.EscuchadorProgresoImportacionUniversal;
import Mibelio.ProcesadorExcelUniversal;
import Mibelio.ReceptorRegistroImportacionUniversal;

import Modelo.ConfiguracionImportacionUniversal;
import Modelo.EnrutamientoTipoFuenteImportacionUniversal;
import Modelo.EstadoLoteImportacionUniversal;
import Modelo.FuenteOtra;
import Modelo.ImportacionDatos;
import Modelo.ModoIncorporacionImportacionUniversal;
import Modelo.RegistroNormalizadoImportacionUniversal;
import Modelo.RegistroOtraFuente;
import Modelo.ResultadoPersistenciaImportacionUniversal;
import Modelo.ResultadoProcesamientoExcelUniversal;
import Modelo.SolicitudPersistenciaImportacionUniversal;
import Modelo.TipoFuenteImportacionUniversal;
import Modelo.TipoOtraFuente;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Incorpora un dataset validado por el Importador Universal a la base SQLite.
 *
 * <p>La incorporación es transaccional: se crea el lote, se revalida la
 * concordancia cuantitativa del archivo, se insertan los eventos y sus detalles
 * en un mismo {@link Connection}, se consolida el estado final y recién al cerrar
 * el {@code commit} la operación se considera completada.</p>
 *
 * <p>Si se detecta un error, inmutabilidad rota o cancelación, la transacción
 * vuelve atrás completamente. Los eventos no se insertan uno por uno sino por
 * grupos configurables usando PreparedStatement batches sobre la misma conexión
 * transaccional.</p>
 */
public class ServicioPersistenciaImportacionUniversal {

    /**
     * Static, so it is shared by every instance of this service in the JVM. tryLock never waits: a
     * second caller fails at once instead of queuing. Each public method that gets the lock
     * releases it in its finally block.
     */
    private static final ReentrantLock BLOQUEO_IMPORTACION = new ReentrantLock();
    /**
     * Second-precision timestamp layout used for every date written by this class: lot dates,
     * source load dates, and the recovery and reversion markers appended to detail text.
     */
    private static final DateTimeFormatter FORMATO_FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final MigradorImportacionUniversal migrador;
    private final ImportacionDAO importacionDAO;
    private final EventoImportacionUniversalDAO eventoDAO;
    private final OtrasFuentesDAO otrasFuentesDAO;
    private final ProcesadorExcelUniversal procesador;

    /**
     * Each instance builds its own schema migrator, DAOs and Excel processor, so instances share
     * nothing but the static lock and formatter.
     */
    public ServicioPersistenciaImportacionUniversal() {
        this.migrador = new MigradorImportacionUniversal();
        this.importacionDAO = new ImportacionDAO();
        this.eventoDAO = new EventoImportacionUniversalDAO();
        this.otrasFuentesDAO = new OtrasFuentesDAO();
        this.procesador = new ProcesadorExcelUniversal();
    }

    /**
     * Importa la solicitud completa y confirma únicamente al finalizar sin errores.
     */
    public ResultadoPersistenciaImportacionUniversal importar(
            SolicitudPersistenciaImportacionUniversal solicitud,
            ControlCancelacionImportacionUniversal controlCancelacion,
            EscuchadorProgresoImportacionUniversal escuchador) {

        // Taken before the lock attempt, so the reported duration also covers a call rejected
        // because another import is running.
        long inicio = System.currentTimeMillis();
        ResultadoPersistenciaImportacionUniversal salida =
                new ResultadoPersistenciaImportacionUniversal();

        // This early return comes before the try block, so the finally block's unlock is never
        // reached on this path. That matters because this thread does not hold the lock here.
        if (!BLOQUEO_IMPORTACION.tryLock()) {
            salida.setEstadoLote(EstadoLoteImportacionUniversal.FALLIDA.name());
            salida.setMensaje("Ya existe otra importación universal en ejecución.");
            salida.agregarError(salida.getMensaje());
            salida.setDuracionMilisegundos(System.currentTimeMillis() - inicio);
            return salida;
        }

        Connection con = null;
        long idImportacion = 0;

        try {
            // A null request is turned into a single error so that the error loop below handles it
            // the same way as validation errors. Returning here still runs the finally block,
            // which releases the lock.
            List<String> erroresSolicitud = solicitud == null
                    ? Collections.singletonList("La solicitud es nula.")
                    : solicitud.validar();
            if (!erroresSolicitud.isEmpty()) {
                for (String error : erroresSolicitud) {
                    salida.agregarError(error);
                }
                salida.setEstadoLote(EstadoLoteImportacionUniversal.FALLIDA.name());
                salida.setMensaje("La solicitud de importación no es válida.");
                return salida;
            }

            // The schema must exist before anything else runs: the stale-lot update and the lot
            // insert that follow both write to the imports table.
            migrador.asegurarEstructura();
            // The lock is already held at this point, so any universal lot still marked EN_PROCESO
            // was left by a run that never finished. This must run before the insert below, or it
            // would also flag the new lot as INTERRUPTED.
            marcarLotesUniversalesInterrumpidos();

            ResultadoProcesamientoExcelUniversal validacion = solicitud.getValidacionPrevia();

            // The lot row is inserted before any connection is opened here, so it is not part of
            // the later transaction. It survives a rollback and can afterwards be set to CANCELADA
            // or FALLIDA.
            ImportacionDatos lote = construirLoteInicial(solicitud);
            idImportacion = importacionDAO.insertar(lote);
            // The hashes from the earlier validation are reported even if the import stops early.
            // On success they are overwritten with the hashes computed during processing, which
            // verificarInmutabilidad has already shown to match.
            salida.setIdImportacion(idImportacion);
            salida.setHashArchivoSha256(validacion.getHashArchivoSha256());
            salida.setHashConfiguracionSha256(validacion.getHashConfiguracionSha256());

            // A cancellation that arrives before any transaction is opened only needs the lot row
            // updated. Nothing else has been written yet.
            if (cancelado(controlCancelacion)) {
                marcarEstadoFueraTransaccion(idImportacion, EstadoLoteImportacionUniversal.CANCELADA, motivoCancelacion(controlCancelacion), 0);
                salida.setCancelado(true);
                salida.setEstadoLote(EstadoLoteImportacionUniversal.CANCELADA.name());
                salida.setMensaje(motivoCancelacion(controlCancelacion));
                return salida;
            }


            /* Los tipos de fuente enrutados a OTRAS FUENTES se incorporan en
               sus propias tablas, sin crear abonados. */
            if (esDestinoOtrasFuentes(solicitud)) {
                // This branch manages its own connection, so con here stays null. Its return
                // value, or any exception it throws, still goes through this method's catch and
                // finally blocks, which mark the lot FALLIDA on error and release the lock.
                return importarEnOtrasFuentes(
                        solicitud, controlCancelacion, escuchador, salida,
                        idImportacion, validacion);
            }
            /* Apertura de la transacción local de bases de trabajo.
             * Desde acá hasta commit/rollback controlado, cualquier fallo vuelve
             * completamente atrás. */
            con = ConexionSQLite.obtenerConexion();
            // With auto-commit off, every statement on con until commit or rollback belongs to one
            // transaction. This includes the optional deletion of all events, the batches, the
            // count check and the final status update.
            con.setAutoCommit(false);


            /* Si se solicitó reemplazar el dataset vigente, se retiran en la
             * misma transacción todos los eventos previos antes de incorporar
             * el archivo validado. Si luego falla cualquier etapa, el rollback
             * también recupera los eventos eliminados, manteniendo la atomicidad. */
            int eventosReemplazados = 0;
            if (solicitud.getModoIncorporacion() == ModoIncorporacionImportacionUniversal.REEMPLAZAR) {
                eventosReemplazados = eventoDAO.eliminarTodosEventos(con);
            }

            // REEMPLAZAR restarts ordering at 1 because all earlier events were just deleted.
            // Otherwise a positive order from the request is used as given. If the request order
            // is zero or negative, the DAO supplies the next order from the table's current
            // contents.
            int ordenInicial = solicitud.getModoIncorporacion() == ModoIncorporacionImportacionUniversal.REEMPLAZAR
                    ? 1
                    : (solicitud.getOrdenInicial() > 0
                            ? solicitud.getOrdenInicial()
                            : eventoDAO.obtenerSiguienteOrden(con));

            // Both statements are created on the transactional connection, so every batch they run
            // is undone by a rollback. They are closed when this block ends, before the finally
            // block closes the connection.
            try (PreparedStatement psEventos = eventoDAO.prepararInsercionEventos(con);
                 PreparedStatement psDetalles = eventoDAO.prepararInsercionDetalles(con)) {

                // The receiver gets the batch size and the cancellation control so it can flush
                // every tamanoLote records and stop writing once cancellation is requested.
                EscritorBatch receptor = new EscritorBatch(
                        eventoDAO,
                        psEventos,
                        psDetalles,
                        idImportacion,
                        solicitud.getTamanoLote(),
                        controlCancelacion,
                        solicitud.getEmpresaImportacion(),
                        solicitud.getCausaExpedienteImportacion());

                // The processor reads the whole file again and calls the receiver for each valid
                // row. Rows therefore go into JDBC batches while reading is still in progress, not
                // after it.
                ResultadoProcesamientoExcelUniversal procesamiento =
                        procesador.procesarArchivoCompleto(
                                solicitud.getArchivo(),
                                solicitud.getConfiguracion(),
                                ordenInicial,
                                controlCancelacion,
                                escuchador,
                                receptor);

                salida.setProcesamiento(procesamiento);
                // Warnings and errors from processing are copied into the result on every path
                // below, including cancellation and failure, so the caller can see them.
                for (String advertencia : procesamiento.getAdvertencias()) {
                    salida.agregarAdvertencia(advertencia);
                }
                for (String error : procesamiento.getErrores()) {
                    salida.agregarError(error);
                }

                // Both the processor's flag and the control are checked, because the receiver may
                // have skipped rows after a cancellation the processor did not report. When the
                // processor gives no message, the control's reason or a default text is used
                // instead.
                if (procesamiento.isCancelado() || cancelado(controlCancelacion)) {
                    rollbackSeguro(con);
                    marcarEstadoFueraTransaccion(idImportacion, EstadoLoteImportacionUniversal.CANCELADA, procesamiento.getMensaje(), 0);
                    salida.setCancelado(true);
                    salida.setEstadoLote(EstadoLoteImportacionUniversal.CANCELADA.name());
                    salida.setMensaje(safe(procesamiento.getMensaje()).isEmpty()
                            ? motivoCancelacion(controlCancelacion)
                            : procesamiento.getMensaje());
                    return salida;
                }

                // A failed read may already have run some batches. Rolling back removes them
                // before the lot is marked FALLIDA on its separate connection.
                if (!procesamiento.isExitoso()) {
                    rollbackSeguro(con);
                    marcarEstadoFueraTransaccion(idImportacion, EstadoLoteImportacionUniversal.FALLIDA, procesamiento.getMensaje(), 0);
                    salida.setEstadoLote(EstadoLoteImportacionUniversal.FALLIDA.name());
                    salida.setMensaje(procesamiento.getMensaje());
                    return salida;
                }

                /* Se ejecuta el batch residual antes del commit. Si falla, el
                 * rollback elimina también los registros ya acumulados. */
                receptor.vaciarPendientes();

                // Checked again because vaciarPendientes returns without executing when
                // cancellation is requested. In that case the leftover records were not written
                // and the counts below would not match.
                if (cancelado(controlCancelacion)) {
                    rollbackSeguro(con);
                    marcarEstadoFueraTransaccion(idImportacion, EstadoLoteImportacionUniversal.CANCELADA, motivoCancelacion(controlCancelacion), 0);
                    salida.setCancelado(true);
                    salida.setEstadoLote(EstadoLoteImportacionUniversal.CANCELADA.name());
                    salida.setMensaje(motivoCancelacion(controlCancelacion));
                    return salida;
                }

                // Throws if the file hash, configuration hash or valid-row count differs from the
                // earlier validation. The catch block then rolls back everything written.
                verificarInmutabilidad(validacion, procesamiento);
                // The expected count comes from this processing pass and must equal the records
                // the receiver flushed. For example, 1,250 valid rows with a batch size of 500
                // give three executed batches counting 500, 500 and 250, which total 1,250.
                int esperados = procesamiento.getResumen() == null
                        ? 0
                        : procesamiento.getResumen().getFilasValidas();
                if (receptor.getRegistrosInsertados() != esperados) {
                    throw new IllegalStateException(
                            "La cantidad de registros incorporados (" + receptor.getRegistrosInsertados()
                                    + ") no coincide con la cantidad validada (" + esperados + ").");
                }
                // A second check, done by querying the table inside the same transaction. It
                // confirms that the rows tagged with this lot id match what the receiver believes
                // it flushed.
                int persistidos = eventoDAO.contarPorImportacion(con, idImportacion);
                if (persistidos != receptor.getRegistrosInsertados()) {
                    throw new IllegalStateException(
                            "La comprobación del lote en la Base de Datos Local devolvió "
                                    + persistidos + " eventos y se esperaban "
                                    + receptor.getRegistrosInsertados() + ".");
                }


                // The detail records the hashes, sheet, row range, batch count, mode and number of
                // replaced events, so the REEMPLAZAR marker can be found later by deshacerLote.
                String detalleFinal = construirDetalleFinal(
                        solicitud,
                        procesamiento,
                        receptor.getLotesEjecutados(),
                        eventosReemplazados);

                // Written on the transactional connection, so COMPLETADA becomes visible only
                // together with the events at commit. A false return is turned into an exception
                // so the whole import rolls back.
                boolean actualizado = importacionDAO.actualizarEstadoYCantidad(
                        con,
                        idImportacion,
                        EstadoLoteImportacionUniversal.COMPLETADA.name(),
                        detalleFinal,
                        persistidos);
                if (!actualizado) {
                    throw new SQLException("No se pudo confirmar el estado final del lote.");
                }

                // The result is filled in only after a successful commit, so a caller never sees
                // exitoso true for data that was rolled back.
                con.commit();

                salida.setExitoso(true);
                salida.setEstadoLote(EstadoLoteImportacionUniversal.COMPLETADA.name());
                salida.setRegistrosInsertados(persistidos);
                salida.setLotesEjecutados(receptor.getLotesEjecutados());
                salida.setHashArchivoSha256(procesamiento.getHashArchivoSha256());
                salida.setHashConfiguracionSha256(procesamiento.getHashConfiguracionSha256());
                salida.setMensaje("Importación universal incorporada de forma transaccional.");
                return salida;
            }

        } catch (Exception ex) {
            // con is null when the failure happened before the connection was opened, or on the
            // other-sources path. rollbackSeguro allows for that case.
            rollbackSeguro(con);
            // idImportacion is still 0 if the failure came before the lot row was inserted, for
            // example in schema setup. In that case there is no row to mark.
            if (idImportacion > 0) {
                marcarEstadoFueraTransaccion(
                        idImportacion,
                        EstadoLoteImportacionUniversal.FALLIDA,
                        "La transacción fue revertida: " + safe(ex.getMessage()),
                        0);
            }
            salida.setEstadoLote(EstadoLoteImportacionUniversal.FALLIDA.name());
            salida.setMensaje("La importación fue revertida por un error.");
            // Some exceptions carry no message, so the simple class name is used to keep the error
            // list from holding an empty entry.
            salida.agregarError(safe(ex.getMessage()).isEmpty()
                    ? ex.getClass().getSimpleName()
                    : ex.getMessage());
            return salida;

        } finally {
            // The finally block runs on every return after the lock was taken, including the early
            // validation and cancellation returns. The lock is therefore always released, and the
            // duration is set for all of those paths.
            cerrarSeguro(con);
            salida.setDuracionMilisegundos(System.currentTimeMillis() - inicio);
            BLOQUEO_IMPORTACION.unlock();
        }
    }

    /**
     * Revierte de punta a punta un lote universal completado, eliminando los
     * eventos incorporados y reemplazando su estado en la misma transacción.
     */
    public ResultadoPersistenciaImportacionUniversal deshacerLote(long idImportacion) {
        // deshacerLote deletes a completed universal lot's rows and marks the lot REVERTIDA in one
        // transaction. For event lots it also renumbers all remaining events.
        long inicio = System.currentTimeMillis();
        ResultadoPersistenciaImportacionUniversal salida = new ResultadoPersistenciaImportacionUniversal();
        salida.setIdImportacion(idImportacion);

        // As in importar, this return comes before the try block, so the finally block's unlock
        // does not run for a lock that was never acquired.
        if (!BLOQUEO_IMPORTACION.tryLock()) {
            salida.setEstadoLote(EstadoLoteImportacionUniversal.FALLIDA.name());
            salida.agregarError("Existe una importación universal en ejecución.");
            return salida;
        }

        Connection con = null;
        try {
            // Checked inside the try block, so an invalid id is reported through the same catch
            // path, and the lock taken above is released by finally.
            if (idImportacion <= 0) {
                throw new IllegalArgumentException("idImportacion debe ser mayor que cero.");
            }
            migrador.asegurarEstructura();

            con = ConexionSQLite.obtenerConexion();
            con.setAutoCommit(false);

            // The lot is read on the transactional connection, so the checks below and the
            // deletion that follows act on the same state.
            ImportacionDatos lote = importacionDAO.obtenerPorId(con, idImportacion);
            if (lote == null) {
                throw new IllegalArgumentException("No existe el lote de importación indicado.");
            }
            // Only rows whose source type starts with UNIVERSAL_ are accepted.
            // construirLoteInicial gives that prefix to every lot it creates.
            if (!safe(lote.getTipoFuente()).startsWith("UNIVERSAL_")) {
                throw new IllegalArgumentException(
                        "El lote indicado no pertenece al Importador Universal.");
            }
            if (!EstadoLoteImportacionUniversal.COMPLETADA.name()
                    .equalsIgnoreCase(safe(lote.getEstado()))) {
                throw new IllegalStateException(
                        "Sólo puede deshacerse un lote universal COMPLETADO.");
            }
            // The detail is upper-cased, so the lowercase marker written by construirDetalleFinal,
            // "modo_incorporacion=REEMPLAZAR", matches this text. Lots that replaced the whole
            // dataset are refused.
            if (safe(lote.getDetalle()).toUpperCase(Locale.ROOT)
                    .contains("MODO_INCORPORACION=REEMPLAZAR")) {
                throw new IllegalStateException(
                        "Un lote que reemplazó el dataset no puede deshacerse como lote individual porque el dataset anterior ya no forma parte del estado vigente.");
            }

            // The destination is decided from the stored source-type text, not from a
            // configuration, because only the lot row is available here.
            boolean loteOtrasFuentes = esLoteOtrasFuentes(lote);
            final int eliminados;
            if (loteOtrasFuentes) {
                // Rows are counted before the delete so the reported number reflects what this lot
                // owned. On the events path, the delete call's return value gives the count.
                eliminados = otrasFuentesDAO.contarPorImportacion(con, idImportacion);
                otrasFuentesDAO.eliminarFuentePorImportacion(con, idImportacion);
            } else {
                eliminados = eventoDAO.eliminarEventosPorImportacion(con, idImportacion);
                // After removing this lot's events, every remaining event is renumbered within the
                // same transaction, so any rollback also undoes the new ordering.
                eventoDAO.reenumerarTodos(con);
            }
            // The stored record count stays as it was at import. The number of deleted rows and
            // the reversion time are appended to the detail instead.
            importacionDAO.actualizarEstadoYCantidad(
                    con,
                    idImportacion,
                    EstadoLoteImportacionUniversal.REVERTIDA.name(),
                    safe(lote.getDetalle()) + "; reversion_fecha=" + ahora()
                            + "; eventos_revertidos=" + eliminados,
                    lote.getCantidadRegistros());

            // Once committed, the lot is REVERTIDA, which no longer passes the COMPLETADA check. A
            // second call on the same id is therefore refused.
            con.commit();
            salida.setExitoso(true);
            salida.setRevertido(true);
            salida.setRegistrosInsertados(eliminados);
            salida.setEstadoLote(EstadoLoteImportacionUniversal.REVERTIDA.name());
            salida.setMensaje("El lote fue revertido y el dataset fue reenumerado.");
            return salida;

        } catch (Exception ex) {
            rollbackSeguro(con);
            salida.setEstadoLote(EstadoLoteImportacionUniversal.FALLIDA.name());
            salida.setMensaje("No se pudo revertir el lote.");
            salida.agregarError(safe(ex.getMessage()).isEmpty()
                    ? ex.getClass().getSimpleName() : ex.getMessage());
            return salida;
        } finally {
            cerrarSeguro(con);
            salida.setDuracionMilisegundos(System.currentTimeMillis() - inicio);
            BLOQUEO_IMPORTACION.unlock();
        }
    }

    /**
     * Revierte un lote sin ejecutar la reenumeración general del dataset, de
     * modo que los eventos preexistentes conservan su orden.
     */
    public ResultadoPersistenciaImportacionUniversal revertirLotePorFalloIntegracion(
            long idImportacion, String motivo) {
        // Same checks as deshacerLote except the REEMPLAZAR refusal. Remaining events keep their
        // order numbers because no renumbering is done.
        long inicio = System.currentTimeMillis();
        ResultadoPersistenciaImportacionUniversal salida = new ResultadoPersistenciaImportacionUniversal();
        salida.setIdImportacion(idImportacion);

        if (!BLOQUEO_IMPORTACION.tryLock()) {
            salida.setEstadoLote(EstadoLoteImportacionUniversal.FALLIDA.name());
            salida.agregarError("Existe una importación universal en ejecución.");
            return salida;
        }

        Connection con = null;
        try {
            if (idImportacion <= 0) {
                throw new IllegalArgumentException("idImportacion debe ser mayor que cero.");
            }
            migrador.asegurarEstructura();
            con = ConexionSQLite.obtenerConexion();
            con.setAutoCommit(false);

            ImportacionDatos lote = importacionDAO.obtenerPorId(con, idImportacion);
            if (lote == null) {
                throw new IllegalArgumentException("No existe el lote de importación indicado.");
            }
            if (!safe(lote.getTipoFuente()).startsWith("UNIVERSAL_")) {
                throw new IllegalArgumentException(
                        "El lote indicado no pertenece al Importador Universal.");
            }
            if (!EstadoLoteImportacionUniversal.COMPLETADA.name()
                    .equalsIgnoreCase(safe(lote.getEstado()))) {
                throw new IllegalStateException(
                        "Sólo puede revertirse por integración un lote universal COMPLETADO.");
            }

            // Same two-way split as deshacerLote. The event branch skips reenumerarTodos, which is
            // what keeps the order numbers of earlier events unchanged.
            boolean loteOtrasFuentes = esLoteOtrasFuentes(lote);
            final int eliminados;
            if (loteOtrasFuentes) {
                eliminados = otrasFuentesDAO.contarPorImportacion(con, idImportacion);
                otrasFuentesDAO.eliminarFuentePorImportacion(con, idImportacion);
            } else {
                eliminados = eventoDAO.eliminarEventosPorImportacion(con, idImportacion);
            }
            // Appends the marker reenumeracion=false, plus the reason only when it is not blank.
            // For example, with 40 deleted rows and no reason, the tail is the timestamp,
            // eventos_revertidos=40 and reenumeracion=false.
            String detalle = safe(lote.getDetalle())
                    + "; reversion_integracion_fecha=" + ahora()
                    + "; eventos_revertidos=" + eliminados
                    + "; reenumeracion=false"
                    + (safe(motivo).isEmpty()
                    ? ""
                    : "; motivo_reversion=" + safe(motivo));
            // Unlike deshacerLote, a false return here throws. The row deletions are then rolled
            // back together with the failed status change.
            if (!importacionDAO.actualizarEstadoYCantidad(
                    con,
                    idImportacion,
                    EstadoLoteImportacionUniversal.REVERTIDA.name(),
                    detalle,
                    lote.getCantidadRegistros())) {
                throw new SQLException("No se pudo actualizar el estado del lote revertido.");
            }

            con.commit();
            salida.setExitoso(true);
            salida.setRevertido(true);
            salida.setRegistrosInsertados(eliminados);
            salida.setEstadoLote(EstadoLoteImportacionUniversal.REVERTIDA.name());
            salida.setMensaje("El lote fue revertido sin alterar el orden de los eventos preexistentes.");
            return salida;
        } catch (Exception ex) {
            rollbackSeguro(con);
            salida.setEstadoLote(EstadoLoteImportacionUniversal.FALLIDA.name());
            salida.setMensaje("No se pudo revertir el lote después del fallo de integración.");
            salida.agregarError(safe(ex.getMessage()).isEmpty()
                    ? ex.getClass().getSimpleName() : ex.getMessage());
            return salida;
        } finally {
            cerrarSeguro(con);
            salida.setDuracionMilisegundos(System.currentTimeMillis() - inicio);
            BLOQUEO_IMPORTACION.unlock();
        }
    }

    /**
     * Routing is decided by EnrutamientoTipoFuenteImportacionUniversal from the configured enum. A
     * missing request, configuration or type sends the import to the event tables.
     */
    private boolean esDestinoOtrasFuentes(SolicitudPersistenciaImportacionUniversal solicitud) {
        if (solicitud == null || solicitud.getConfiguracion() == null) {
            return false;
        }
        TipoFuenteImportacionUniversal tipo = solicitud.getConfiguracion().getTipoFuente();
        return tipo != null && EnrutamientoTipoFuenteImportacionUniversal.usaOtrasFuentes(tipo);
    }

    /**
     * Matches seven fixed stored names after upper-casing. Type names produced by
     * construirLoteInicial for types routed to other sources must be in this list, or reversal
     * would delete from the event tables instead.
     */
    private boolean esLoteOtrasFuentes(ImportacionDatos lote) {
        if (lote == null) {
            return false;
        }
        String tipo = safe(lote.getTipoFuente()).toUpperCase(Locale.ROOT);
        return "UNIVERSAL_TRAFICO_CELDA".equals(tipo)
                || "UNIVERSAL_TRAFICO_COORDENADAS".equals(tipo)
                || "UNIVERSAL_TRAFICO_IMEI".equals(tipo)
                || "UNIVERSAL_TRAFICO_IMSI".equals(tipo)
                || "UNIVERSAL_BASE_ANTENAS".equals(tipo)
                || "UNIVERSAL_MIXTO".equals(tipo)
                || "UNIVERSAL_OTRA_FUENTE".equals(tipo);
    }

    /**
     * Mirrors the event path of importar, but writes to the other-source tables under one source
     * record. Errors are rethrown after rollback, so importar's catch block marks the lot FALLIDA.
     */
    private ResultadoPersistenciaImportacionUniversal importarEnOtrasFuentes(
            SolicitudPersistenciaImportacionUniversal solicitud,
            ControlCancelacionImportacionUniversal controlCancelacion,
            EscuchadorProgresoImportacionUniversal escuchador,
            ResultadoPersistenciaImportacionUniversal salida,
            long idImportacion,
            ResultadoProcesamientoExcelUniversal validacion) throws Exception {
        Connection con = null;
        try {
            // A separate transaction on its own connection. The lot row inserted earlier by
            // importar is outside it, just as on the event path.
            con = ConexionSQLite.obtenerConexion();
            con.setAutoCommit(false);
            // Stays 0 on this path because nothing here deletes earlier rows. The final detail
            // therefore reports zero replaced records.
            int registrosReemplazados = 0;

            // The source record is inserted inside the transaction. A rollback removes it together
            // with its registros, leaving no empty source behind.
            FuenteOtra fuente = construirFuenteAdicionalUniversal(solicitud, validacion, idImportacion);
            long idFuente = otrasFuentesDAO.insertarFuente(con, fuente);

            try (PreparedStatement psRegistros = otrasFuentesDAO.prepararInsercionRegistros(con)) {
                EscritorBatchOtrasFuentes receptor = new EscritorBatchOtrasFuentes(
                        otrasFuentesDAO,
                        psRegistros,
                        idFuente,
                        solicitud.getConfiguracion().getTipoFuente(),
                        solicitud.getTamanoLote(),
                        controlCancelacion);

                // The starting order is fixed at 1, since these rows go to their own tables and
                // are not ordered together with the existing events.
                ResultadoProcesamientoExcelUniversal procesamiento =
                        procesador.procesarArchivoCompleto(
                                solicitud.getArchivo(),
                                solicitud.getConfiguracion(),
                                1,
                                controlCancelacion,
                                escuchador,
                                receptor);

                salida.setProcesamiento(procesamiento);
                for (String advertencia : procesamiento.getAdvertencias()) {
                    salida.agregarAdvertencia(advertencia);
                }
                for (String error : procesamiento.getErrores()) {
                    salida.agregarError(error);
                }

                // Same handling as the event path. The rollback also removes the source record
                // inserted above.
                if (procesamiento.isCancelado() || cancelado(controlCancelacion)) {
                    rollbackSeguro(con);
                    marcarEstadoFueraTransaccion(idImportacion,
                            EstadoLoteImportacionUniversal.CANCELADA,
                            procesamiento.getMensaje(), 0);
                    salida.setCancelado(true);
                    salida.setEstadoLote(EstadoLoteImportacionUniversal.CANCELADA.name());
                    salida.setMensaje(
                            safe(procesamiento.getMensaje()).isEmpty()
                                    ? motivoCancelacion(controlCancelacion)
                                    : procesamiento.getMensaje());
                    return salida;
                }

                if (!procesamiento.isExitoso()) {
                    rollbackSeguro(con);
                    marcarEstadoFueraTransaccion(idImportacion,
                            EstadoLoteImportacionUniversal.FALLIDA,
                            procesamiento.getMensaje(), 0);
                    salida.setEstadoLote(EstadoLoteImportacionUniversal.FALLIDA.name());
                    salida.setMensaje(procesamiento.getMensaje());
                    return salida;
                }

                // Flushes the last partial batch. If cancellation was requested, the flush skips
                // and those records stay uncounted. In that case the count comparison below throws
                // and the transaction is rolled back.
                receptor.vaciarPendientes();
                verificarInmutabilidad(validacion, procesamiento);
                int esperados = procesamiento.getResumen() == null ? 0
                        : procesamiento.getResumen().getFilasValidas();
                if (receptor.getRegistrosInsertados() != esperados) {
                    throw new IllegalStateException(
                            "La cantidad de registros incorporados en OTRAS FUENTES ("
                                    + receptor.getRegistrosInsertados()
                                    + ") no coincide con la cantidad validada (" + esperados + " ).");
                }
                // Counted by import id, which links to the rows through the source record created
                // with that id.
                int persistidos = otrasFuentesDAO.contarPorImportacion(con, idImportacion);
                if (persistidos != receptor.getRegistrosInsertados()) {
                    throw new IllegalStateException(
                            "La comprobación de OTRAS FUENTES en la Base de Datos Local devolvió "
                                    + persistidos + " registros y se esperaban "
                                    + receptor.getRegistrosInsertados() + ".");
                }
                // Stores the count and the earliest and latest record timestamps the receiver
                // collected while rows streamed in.
                otrasFuentesDAO.actualizarResultadoFuente(
                        con,
                        idFuente,
                        persistidos,
                        receptor.getFechaRegistroMin(),
                        receptor.getFechaRegistroMax());

                // The source is built without a queried value. If every row carried the same cell,
                // IMEI or IMSI, that single value is written back to the source's metadata.
                if (fuente.getValorConsultado().isEmpty()
                        && receptor.tieneValorConsultadoUnico()) {
                    fuente.setValorConsultado(receptor.getValorConsultadoUnico());
                    otrasFuentesDAO.actualizarMetadatos(con, fuente);
                }

                // The shared detail text is extended with the destination and the new source id,
                // so the link from the lot to its source is kept in the lot row.
                String detalleFinal = construirDetalleFinal(
                        solicitud,
                        procesamiento,
                        receptor.getLotesEjecutados(),
                        registrosReemplazados)
                        + "; destino=OTRAS_FUENTES; id_fuente_adicional=" + idFuente;
                if (!importacionDAO.actualizarEstadoYCantidad(
                        con,
                        idImportacion,
                        EstadoLoteImportacionUniversal.COMPLETADA.name(),
                        detalleFinal,
                        persistidos)) {
                    throw new SQLException(
                            "No se pudo confirmar el estado final del lote de OTRAS FUENTES.");
                }
                con.commit();
                salida.setExitoso(true);
                salida.setEstadoLote(EstadoLoteImportacionUniversal.COMPLETADA.name());
                salida.setRegistrosInsertados(persistidos);
                salida.setLotesEjecutados(receptor.getLotesEjecutados());
                salida.setHashArchivoSha256(procesamiento.getHashArchivoSha256());
                salida.setHashConfiguracionSha256(procesamiento.getHashConfiguracionSha256());
                salida.setMensaje("Importación incorporada en OTRAS FUENTES sin crear abonados.");
                return salida;
            }
        } catch (Exception ex) {
            // The rollback happens here because this method owns con. The exception is rethrown so
            // the caller still marks the lot row FALLIDA and reports the error.
            rollbackSeguro(con);
            throw ex;
        } finally {
            cerrarSeguro(con);
        }
    }

    /**
     * Company and case are set to empty strings, and the hash comes from the earlier validation.
     * The profile name is "UNIVERSAL:" followed by the trimmed configuration name, or "UNIVERSAL:"
     * alone when the name is null.
     */
    private FuenteOtra construirFuenteAdicionalUniversal(
            SolicitudPersistenciaImportacionUniversal solicitud,
            ResultadoProcesamientoExcelUniversal validacion,
            long idImportacion) {
        FuenteOtra fuente = new FuenteOtra();
        TipoFuenteImportacionUniversal tipo = solicitud.getConfiguracion().getTipoFuente();
        fuente.setIdImportacion(idImportacion);
        fuente.setFechaCarga(ahora());
        fuente.setTipoFuente(tipoOtraDesdeUniversal(tipo));
        fuente.setCriterio(EnrutamientoTipoFuenteImportacionUniversal.criterioPredeterminado(tipo));
        fuente.setEmpresa("");
        fuente.setCausaExpediente("");
        fuente.setNombreArchivo(solicitud.getArchivo().getName());
        fuente.setRutaArchivo(solicitud.getArchivo().getAbsolutePath());
        fuente.setHashArchivoSha256(validacion.getHashArchivoSha256());
        fuente.setPerfilImportacion("UNIVERSAL:" + safe(solicitud.getConfiguracion().getNombre()));
        fuente.setObservaciones(
                "Importado mediante el Asistente Universal. Las entidades observadas no fueron creadas como abonados.");
        return fuente;
    }

    /**
     * Maps the four traffic types to their other-source counterparts. A null or any other type
     * maps to OTRO.
     */
    private TipoOtraFuente tipoOtraDesdeUniversal(TipoFuenteImportacionUniversal tipo) {
        if (tipo == null) {
            return TipoOtraFuente.OTRO;
        }
        switch (tipo) {
            case TRAFICO_CELDA:
                return TipoOtraFuente.TRAFICO_CELDA;
            case TRAFICO_IMEI:
                return TipoOtraFuente.IMEI;
            case TRAFICO_IMSI:
                return TipoOtraFuente.IMSI;
            case TRAFICO_COORDENADAS:
                return TipoOtraFuente.COORDENADAS;
            default:
                return TipoOtraFuente.OTRO;
        }
    }

    /**
     * Builds the initial lot row. It starts with zero records and EN_PROCESO, and takes the
     * earlier validation's hashes, because processing has not run yet.
     */
    private ImportacionDatos construirLoteInicial(SolicitudPersistenciaImportacionUniversal solicitud) {
        ResultadoProcesamientoExcelUniversal validacion = solicitud.getValidacionPrevia();
        ConfiguracionImportacionUniversal configuracion = solicitud.getConfiguracion();

        ImportacionDatos lote = new ImportacionDatos();
        lote.setFechaImportacion(ahora());
        // The enum name gets the prefix "UNIVERSAL_". For example, TRAFICO_IMEI becomes
        // "UNIVERSAL_TRAFICO_IMEI", the text that the reversal methods and esLoteOtrasFuentes look
        // for.
        lote.setTipoFuente("UNIVERSAL_" + configuracion.getTipoFuente().name());
        lote.setNombreArchivo(solicitud.getArchivo().getName());
        lote.setHashArchivo(validacion.getHashArchivoSha256());
        lote.setCantidadRegistros(0);
        lote.setEstado(EstadoLoteImportacionUniversal.EN_PROCESO.name());
        // The initial detail records the mode, target subscribers, configuration hash and a
        // traceable configuration summary. importar replaces it with the final detail on success,
        // and the out-of-transaction updates replace it on cancellation or failure.
        lote.setDetalle("IMPORTADOR_UNIVERSAL_V1; modo_incorporacion="
                + solicitud.getModoIncorporacion().name()
                + "; abonados_objetivo=" + solicitud.getAbonadosObjetivo()
                + "; hash_configuracion=" + validacion.getHashConfiguracionSha256()
                + "; configuracion={" + configuracion.construirResumenTrazable() + "}"
                + detalleAdicional(solicitud.getDetalleAdicional()));
        lote.setIdFuenteForense(solicitud.getIdFuenteForense());
        lote.setIdOperacionForense(solicitud.getIdOperacionForense());
        return lote;
    }

    /**
     * Compares the validation pass with the import pass. Both hashes are compared after trimming
     * and ignoring case, and then the valid-row counts. Any difference throws, which sends the
     * caller to its rollback.
     */
    private void verificarInmutabilidad(
            ResultadoProcesamientoExcelUniversal validacion,
            ResultadoProcesamientoExcelUniversal procesamiento) {
        if (validacion == null || procesamiento == null) {
            throw new IllegalArgumentException(
                    "No se puede comprobar la inmutabilidad del archivo/configuración.");
        }
        if (!safe(validacion.getHashArchivoSha256())
                .equalsIgnoreCase(safe(procesamiento.getHashArchivoSha256()))) {
            throw new IllegalStateException(
                    "El archivo cambió después de la validación previa. La importación fue revertida.");
        }
        if (!safe(validacion.getHashConfiguracionSha256())
                .equalsIgnoreCase(safe(procesamiento.getHashConfiguracionSha256()))) {
            throw new IllegalStateException(
                    "La configuración cambió después de la validación previa. La importación fue revertida.");
        }

        // A missing summary counts as zero valid rows on either side. Two results that both lack a
        // summary therefore pass this check.
        int validasAntes = validacion.getResumen() == null
                ? 0
                : validacion.getResumen().getFilasValidas();
        int validasAhora = procesamiento.getResumen() == null
                ? 0
                : procesamiento.getResumen().getFilasValidas();
        if (validasAntes != validasAhora) {
            throw new IllegalStateException(
                    "La cantidad de filas válidas cambió entre validación e importación.");
        }
    }

    /**
     * Builds one semicolon-separated key=value string. A negative replaced count is clamped to 0,
     * and the extra detail is added only when it is not blank.
     */
    private String construirDetalleFinal(
            SolicitudPersistenciaImportacionUniversal solicitud,
            ResultadoProcesamientoExcelUniversal procesamiento,
            int lotesEjecutados,
            int eventosReemplazados) {
        return "IMPORTADOR_UNIVERSAL_V1; estado=COMPLETADA"
                + "; hash_archivo=" + procesamiento.getHashArchivoSha256()
                + "; hash_configuracion=" + procesamiento.getHashConfiguracionSha256()
                + "; hoja=" + safe(procesamiento.getNombreHoja())
                + "; fila_inicio=" + procesamiento.getFilaInicioEfectiva()
                + "; fila_fin=" + procesamiento.getFilaFinEfectiva()
                + "; filas_procesadas=" + procesamiento.getFilasProcesadas()
                + "; filas_validas="
                + (procesamiento.getResumen() == null
                ? 0
                : procesamiento.getResumen().getFilasValidas())
                + "; batches_sql=" + lotesEjecutados
                + "; modo_incorporacion=" + solicitud.getModoIncorporacion().name()
                + "; eventos_previos_reemplazados=" + Math.max(0, eventosReemplazados)
                + "; configuracion={"
                + solicitud.getConfiguracion().construirResumenTrazable() + "}"
                + detalleAdicional(solicitud.getDetalleAdicional());
    }

    /**
     * Marks every UNIVERSAL_ lot still EN_PROCESO as INTERRUMPIDA, using a short-lived connection
     * of its own. An SQLException is wrapped unchecked, so importar's catch block turns it into a
     * failed result.
     */
    private void marcarLotesUniversalesInterrumpidos() {
        // COALESCE treats a null detail as empty before the recovery marker is appended, because
        // concatenating onto NULL in SQLite would give NULL.
        String sql =
                "UPDATE importaciones SET estado = ?, detalle = COALESCE(detalle, '') || ? "
                        + "WHERE estado = ? AND tipo_fuente LIKE 'UNIVERSAL_%';";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, EstadoLoteImportacionUniversal.INTERRUMPIDA.name());
            ps.setString(2, "; recuperacion_interrupcion=" + ahora());
            ps.setString(3, EstadoLoteImportacionUniversal.EN_PROCESO.name());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException(
                    "No se pudo recuperar el estado de lotes interrumpidos.",
                    ex);
        }
    }

    /**
     * Uses the DAO overload without a connection, so the update commits on its own, even after the
     * main transaction was rolled back. Negative counts are clamped to 0.
     */
    private void marcarEstadoFueraTransaccion(
            long idImportacion,
            EstadoLoteImportacionUniversal estado,
            String detalle,
            int cantidad) {
        try {
            // Any RuntimeException is swallowed, so the caller's own result and error message are
            // what gets reported.
            importacionDAO.actualizarEstadoYCantidad(
                    idImportacion,
                    estado.name(),
                    safe(detalle),
                    Math.max(0, cantidad));
        } catch (RuntimeException ignorado) {
            // No ocultar el motivo raíz si ya es imposible conectarse a SQLite.
        }
    }

    /**
     * A null control means the caller provided no way to cancel, so it counts as not cancelled.
     */
    private boolean cancelado(ControlCancelacionImportacionUniversal control) {
        return control != null && control.isCancelacionSolicitada();
    }

    /**
     * The control's reason is used only when it is not blank. Otherwise a fixed
     * operator-cancellation text is returned.
     */
    private String motivoCancelacion(ControlCancelacionImportacionUniversal control) {
        if (control != null && !safe(control.getMotivo()).isEmpty()) {
            return control.getMotivo();
        }
        return "Importación cancelada por el operador.";
    }

    /**
     * Returns an empty string for a blank detail, so no empty "detalle_adicional=" key appears in
     * the stored detail text.
     */
    private String detalleAdicional(String detalle) {
        String valor = safe(detalle);
        return valor.isEmpty() ? "" : "; detalle_adicional=" + valor;
    }

    /**
     * Nanoseconds are dropped before formatting, giving the second-precision layout of
     * FORMATO_FECHA.
     */
    private String ahora() {
        return LocalDateTime.now().withNano(0).format(FORMATO_FECHA);
    }

    /**
     * Skips a null connection and ignores rollback errors, so a cleanup error never replaces the
     * exception that triggered the rollback.
     */
    private void rollbackSeguro(Connection con) {
        if (con == null) {
            return;
        }
        try {
            con.rollback();
        } catch (SQLException ignorado) {
            // Se informa el error que originó el rollback.
        }
    }

    /**
     * Runs in every finally block. A null connection, such as when a failure came before it was
     * opened, is skipped.
     */
    private void cerrarSeguro(Connection con) {
        if (con == null) {
            return;
        }
        try {
            con.close();
        } catch (SQLException ignorado) {
            // El resultado ya fue establecido.
        }
    }

    /**
     * Turns null into "" and trims, so the emptiness checks and comparisons in this class never
     * face null or surrounding spaces.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Receptor que acumula eventos y detalles en grupos y los ejecuta como
     * batches sobre la conexión transaccional.
     */
    private static final class EscritorBatch implements ReceptorRegistroImportacionUniversal {

        /**
         * The DAO places each record into both prepared statements, which the owning method
         * created on the transactional connection.
         */
        private final EventoImportacionUniversalDAO eventoDAO;
        private final PreparedStatement psEventos;
        private final PreparedStatement psDetalles;
        private final long idImportacion;
        /**
         * Not clamped here. With a value of 0 or less, the first record already makes pendientes
         * 1, which is at least tamanoLote, so every record is flushed on its own.
         */
        private final int tamanoLote;
        private final ControlCancelacionImportacionUniversal control;
        private final String empresaImportacion;
        private final String causaExpedienteImportacion;
        /**
         * Records added to both batches but not yet executed. They are moved into
         * registrosInsertados only after both executeBatch calls succeed.
         */
        private int pendientes;
        private int registrosInsertados;
        /**
         * Counts flush rounds, not rows. Each round runs one batch on each of the two statements.
         */
        private int lotesEjecutados;

        private EscritorBatch(
                EventoImportacionUniversalDAO eventoDAO,
                PreparedStatement psEventos,
                PreparedStatement psDetalles,
                long idImportacion,
                int tamanoLote,
                ControlCancelacionImportacionUniversal control,
                String empresaImportacion,
                String causaExpedienteImportacion) {
            this.eventoDAO = eventoDAO;
            this.psEventos = psEventos;
            this.psDetalles = psDetalles;
            this.idImportacion = idImportacion;
            this.tamanoLote = tamanoLote;
            this.control = control;
            // Company and case values are trimmed, and null becomes empty.
            this.empresaImportacion = safeStatic(empresaImportacion);
            this.causaExpedienteImportacion = safeStatic(causaExpedienteImportacion);
            this.pendientes = 0;
            this.registrosInsertados = 0;
            this.lotesEjecutados = 0;
        }

        @Override
        public void recibirRegistroValido(RegistroNormalizadoImportacionUniversal registro)
                throws Exception {
            // Once cancellation is requested, further rows are dropped without being batched.
            // importar then checks the control and rolls back.
            if (control != null && control.isCancelacionSolicitada()) {
                return;
            }

            if (registro.getEvento() != null) {
            }

            // Each valid record adds one event row and one detail row. Both statements therefore
            // always hold the same number of pending entries.
            eventoDAO.agregarEventoAlBatch(psEventos, registro, idImportacion);
            eventoDAO.agregarDetalleAlBatch(psDetalles, registro, idImportacion);
            pendientes++;
            // Flushes as soon as the pending count reaches the batch size. With a size of 500,
            // records 500, 1,000 and so on each trigger a flush.
            if (pendientes >= tamanoLote) {
                vaciarPendientes();
            }
        }

        /**
         * Returns early when nothing is pending, so a final call after an exact multiple of the
         * batch size does not count an empty round.
         */
        private void vaciarPendientes() throws SQLException {
            if (pendientes <= 0) {
                return;
            }
            if (control != null && control.isCancelacionSolicitada()) {
                return;
            }

            // Events run before details. If the detail batch throws, the counters are not updated
            // and the exception reaches importar's rollback, which also undoes the event batch.
            psEventos.executeBatch();
            psDetalles.executeBatch();
            registrosInsertados += pendientes;
            pendientes = 0;
            lotesEjecutados++;
        }

        private int getRegistrosInsertados() {
            return registrosInsertados;
        }

        private int getLotesEjecutados() {
            return lotesEjecutados;
        }

        private static String safeStatic(String valor) {
            return valor == null ? "" : valor.trim();
        }
    }

    /** Receptor batch para las tablas independientes de otras fuentes. */
    private static final class EscritorBatchOtrasFuentes implements ReceptorRegistroImportacionUniversal {
        /**
         * The same batching scheme as EscritorBatch, with one statement. It also tracks the date
         * range and whether all rows share one queried value.
         */
        private final OtrasFuentesDAO dao;
        private final PreparedStatement psRegistros;
        private final long idFuente;
        private final TipoFuenteImportacionUniversal tipoFuente;
        private final int tamanoLote;
        private final ControlCancelacionImportacionUniversal control;
        private int pendientes;
        private int registrosInsertados;
        private int lotesEjecutados;
        /**
         * Empty until the first row with a timestamp arrives. The values are compared as text,
         * which gives time order only when all timestamps share one fixed-width layout.
         */
        private String fechaRegistroMin;
        private String fechaRegistroMax;
        /**
         * Holds the one queried value seen so far. valorConsultadoMultiple becomes true, and stays
         * true, as soon as a second, different value appears.
         */
        private String valorConsultadoUnico;
        private boolean valorConsultadoMultiple;

        private EscritorBatchOtrasFuentes(OtrasFuentesDAO dao,
                                          PreparedStatement psRegistros,
                                          long idFuente,
                                          TipoFuenteImportacionUniversal tipoFuente,
                                          int tamanoLote,
                                          ControlCancelacionImportacionUniversal control) {
            this.dao = dao;
            this.psRegistros = psRegistros;
            this.idFuente = idFuente;
            this.tipoFuente = tipoFuente;
            // Clamped to at least 1, so a zero or negative size makes every record flush on its
            // own.
            this.tamanoLote = Math.max(1, tamanoLote);
            this.control = control;
            this.fechaRegistroMin = "";
            this.fechaRegistroMax = "";
            this.valorConsultadoUnico = "";
            this.valorConsultadoMultiple = false;
        }

        @Override
        public void recibirRegistroValido(RegistroNormalizadoImportacionUniversal registro) throws Exception {
            if (control != null && control.isCancelacionSolicitada()) {
                return;
            }
            // The DAO converts the universal record into an other-source row tied to idFuente. The
            // date range and queried value are then taken from that converted row.
            RegistroOtraFuente normalizado = dao.convertirRegistroUniversal(registro, idFuente);
            actualizarRangoReal(normalizado.getFechaHora());
            actualizarValorConsultado(normalizado);
            dao.agregarRegistroAlBatch(psRegistros, normalizado);
            pendientes++;
            if (pendientes >= tamanoLote) {
                vaciarPendientes();
            }
        }

        /**
         * Blank timestamps are ignored, so they never become the minimum or maximum.
         */
        private void actualizarRangoReal(String fechaHora) {
            String valor = safeStatic(fechaHora);
            if (valor.isEmpty()) {
                return;
            }
            if (fechaRegistroMin.isEmpty() || valor.compareTo(fechaRegistroMin) < 0) {
                fechaRegistroMin = valor;
            }
            if (fechaRegistroMax.isEmpty() || valor.compareTo(fechaRegistroMax) > 0) {
                fechaRegistroMax = valor;
            }
        }

        private void actualizarValorConsultado(RegistroOtraFuente registro) {
            String valor = valorCriterio(registro);
            if (valor.isEmpty() || valorConsultadoMultiple) {
                return;
            }
            // For example, cells A, A, B give "A" after the first row, keep "A" on the second, and
            // on the third set the multiple flag and clear the value. Later rows are then ignored.
            if (valorConsultadoUnico.isEmpty()) {
                valorConsultadoUnico = valor;
            } else if (!valorConsultadoUnico.equals(valor)) {
                valorConsultadoMultiple = true;
                valorConsultadoUnico = "";
            }
        }

        /**
         * Only cell, IMEI and IMSI traffic have a queried value. Every other type, and a null
         * record or type, returns "", and actualizarValorConsultado skips such values.
         */
        private String valorCriterio(RegistroOtraFuente registro) {
            if (registro == null || tipoFuente == null) {
                return "";
            }
            switch (tipoFuente) {
                case TRAFICO_CELDA:
                    return safeStatic(registro.getCelda());
                case TRAFICO_IMEI:
                    return safeStatic(registro.getImei());
                case TRAFICO_IMSI:
                    return safeStatic(registro.getImsi());
                default:
                    return "";
            }
        }

        /**
         * Skips when nothing is pending or when cancellation is requested. A skipped flush leaves
         * its records out of registrosInsertados.
         */
        private void vaciarPendientes() throws SQLException {
            if (pendientes <= 0) {
                return;
            }
            if (control != null && control.isCancelacionSolicitada()) {
                return;
            }
            psRegistros.executeBatch();
            registrosInsertados += pendientes;
            pendientes = 0;
            lotesEjecutados++;
        }

        private int getRegistrosInsertados() { return registrosInsertados; }
        private int getLotesEjecutados() { return lotesEjecutados; }
        private String getFechaRegistroMin() { return fechaRegistroMin; }
        private String getFechaRegistroMax() { return fechaRegistroMax; }
        /**
         * True only when one non-blank value was seen and no different value followed.
         */
        private boolean tieneValorConsultadoUnico() {
            return !valorConsultadoMultiple && !safeStatic(valorConsultadoUnico).isEmpty();
        }
        private String getValorConsultadoUnico() {
            return tieneValorConsultadoUnico() ? valorConsultadoUnico : "";
        }
        /**
         * Static copy of the enclosing class's null-to-empty trimming, needed because this nested
         * class is static and cannot call the instance method safe.
         */
        private static String safeStatic(String valor) { return valor == null ? "" : valor.trim(); }
    }
}
