/*
 * Runs one universal import end to end: it persists the file's lot, links the lot's events to
 * subscriber numbers, and either writes an audit entry or, when a forensic session is active,
 * records the operation in the forensic trace. The import method drives the whole path and calls
 * the private helpers in order. It prepares the forensic record first, then persists, then
 * resolves the cause, links subscribers and registers the forensic success or failure. Each
 * outcome, including cancellation and any exception, is reported through the returned result
 * object rather than thrown, except when a forensic failure under general atomicity cannot be
 * recorded.
 */
package Servicios;

import DAO.ImportacionDAO;
import DAO.IntegracionImportacionUniversalDAO;

import Mibelio.ControlCancelacionImportacionUniversal;
import Mibelio.EscuchadorProgresoImportacionUniversal;

import Modelo.ConfiguracionFuenteForense;
import Modelo.DecisionDiscrepanciaCausaUniversal;
import Modelo.EnrutamientoTipoFuenteImportacionUniversal;
import Modelo.FamiliaFormatoForense;
import Modelo.ImportacionDatos;
import Modelo.ModoClasificacionAbonadosImportacion;
import Modelo.ModoIncorporacionImportacionUniversal;
import Modelo.PreparacionImportacionForense;
import Modelo.RegistroOperacionImportacionForense;
import Modelo.ResultadoImportacionForense;
import Modelo.ResultadoImportacionUniversalIntegrada;
import Modelo.ResultadoPersistenciaImportacionUniversal;
import Modelo.SesionModoForense;
import Modelo.SolicitudPersistenciaImportacionUniversal;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Orquestador final del Importador Universal.
 *
 * Integra la persistencia de la importación
 * (ServicioPersistenciaImportacionUniversal), la trazabilidad forense
 * (ServicioTrazabilidadImportacionForense) y la asociación de abonados.
 */
public class ServicioImportacionUniversalIntegrada {

    /**
     * Callback that is handed the imported file, the cause declared inside it and the first cause
     * reported, and returns the decision taken on that discrepancy; import receives it and passes
     * it on to resolverCausaForense.
     */
    @FunctionalInterface
    public interface ResolutorDiscrepanciaCausa {
        DecisionDiscrepanciaCausaUniversal resolver(File archivo,
                                                   String causaDeclaradaEnArchivo,
                                                   String primeraCausaInformada);
    }

    /**
     * Each instance builds its own collaborators, so two orchestrators share none of these
     * objects.
     */
    private final ServicioPersistenciaImportacionUniversal persistencia =
            new ServicioPersistenciaImportacionUniversal();

    private final ServicioTrazabilidadImportacionForense trazabilidad =
            new ServicioTrazabilidadImportacionForense();

    private final IntegracionImportacionUniversalDAO integracionDAO =
            new IntegracionImportacionUniversalDAO();

    private final ImportacionDAO importacionDAO = new ImportacionDAO();

    private final NormalizadorNumeroAbonado normalizadorNumero = new NormalizadorNumeroAbonado();

    private final ServicioAuditoria servicioAuditoria = new ServicioAuditoria();

    /**
     * Returns a result object in every normal path; success is marked only at the end, so any
     * early return leaves the result unsuccessful with an explanatory message.
     */
    public ResultadoImportacionUniversalIntegrada importar(
            SolicitudPersistenciaImportacionUniversal solicitud,
            ControlCancelacionImportacionUniversal controlCancelacion,
            EscuchadorProgresoImportacionUniversal escuchador,
            ResolutorDiscrepanciaCausa resolutorCausa) {

        ResultadoImportacionUniversalIntegrada salida = new ResultadoImportacionUniversalIntegrada();
        if (solicitud == null) {
            salida.agregarError("La solicitud de importación es nula.");
            salida.setMensaje("No se pudo iniciar la importación universal.");
            return salida;
        }

        // Declared outside the try so the catch block can tell how far the flow got before the
        // exception.
        PreparacionImportacionForense preparacionForense = null;
        RegistroOperacionImportacionForense registroForense = null;
        boolean modoForense = false;

        try {
            SesionModoForense sesionForense = trazabilidad.obtenerSesionForenseActiva();
            // Forensic mode depends only on whether an active forensic session exists at call
            // time.
            modoForense = sesionForense != null;
            salida.setModoForense(modoForense);

            // In a forensic session only AGREGAR is accepted; the request is rejected before
            // anything is prepared or persisted.
            if (modoForense
                    && solicitud.getModoIncorporacion()
                    == ModoIncorporacionImportacionUniversal.REEMPLAZAR) {
                salida.agregarError("Durante una sesión forense activa sólo se permite AGREGAR al dataset.");
                salida.setMensaje("La opción REEMPLAZAR no está permitida durante una sesión forense.");
                return salida;
            }

            if (modoForense) {
                // The file is prepared for the forensic trace before persisting, so every later
                // failure can be recorded against this preparation.
                preparacionForense = trazabilidad.prepararArchivo(
                        solicitud.getArchivo(),
                        construirConfiguracionFuenteForense(solicitud));
            }

            ResultadoPersistenciaImportacionUniversal resultadoPersistencia =
                    persistencia.importar(solicitud, controlCancelacion, escuchador);
            salida.setPersistencia(resultadoPersistencia);

            // A null persistence result is handled as a failure and recorded in the forensic trace
            // when a preparation is active.
            if (resultadoPersistencia == null) {
                registrarFalloForenseSeguro(preparacionForense,
                        "El importador universal no devolvió resultado.");
                salida.agregarError("El importador universal no devolvió resultado.");
                salida.setMensaje("La importación universal falló.");
                return salida;
            }

            // Warnings and errors are copied before the success check, so a failed persistence
            // still carries its details in the returned result.
            copiarObservacionesPersistencia(resultadoPersistencia, salida);

            if (!resultadoPersistencia.isExitoso()) {
                // A cancelled persistence is reported as both unsuccessful and cancelled; the
                // persistence message becomes the final message.
                if (resultadoPersistencia.isCancelado()) {
                    salida.setCancelado(true);
                }
                // Under general atomicity a failure to record here is rethrown into the catch
                // below, which tries to record the failure again and may then propagate the
                // exception out of import.
                registrarFalloForenseSeguro(preparacionForense, resultadoPersistencia.getMensaje());
                salida.setMensaje(resultadoPersistencia.getMensaje());
                return salida;
            }

            // From here on the lot exists in storage, which is why the later failure paths may
            // need to revert it.
            long idImportacion = resultadoPersistencia.getIdImportacion();

            if (modoForense) {
                ResultadoCausaForense causa = resolverCausaForense(
                        idImportacion,
                        preparacionForense,
                        resolutorCausa,
                        solicitud.getArchivo());

                // When the cause check says not to continue, an OTRAS FUENTES lot is reverted; if
                // the reversion result is null or unsuccessful, the detail gains a note and is
                // also added as an error.
                if (!causa.continuar) {
                    String detalle = "Importación cancelada durante la validación forense.";
                    if (esDestinoOtrasFuentes(solicitud)) {
                        ResultadoPersistenciaImportacionUniversal reversion =
                                persistencia.revertirLotePorFalloIntegracion(idImportacion, detalle);
                        if (reversion == null || !reversion.isExitoso()) {
                            detalle = detalle
                                    + " No pudo confirmarse la reversión automática del lote.";
                            salida.agregarError(detalle);
                        }
                    }
                    registrarFalloForenseSeguro(preparacionForense, detalle);
                    salida.setCancelado(true);
                    salida.setMensaje(detalle);
                    return salida;
                }

                // Here registroForense is still null, so subscriber linking falls back to the
                // normal audit context rather than the forensic one.
                if (!esDestinoOtrasFuentes(solicitud)) {
                    asociarAbonadosDeclarados(solicitud, resultadoPersistencia,
                            preparacionForense, null, salida);
                }

                // The forensic result carries the count of inserted rows, the incorporation mode,
                // the cause fields and the persistence warnings, along with the technical detail
                // string.
                ResultadoImportacionForense resultadoForense =
                        trazabilidad.construirResultadoArchivo(
                                true,
                                "Importación universal incorporada correctamente.",
                                resultadoPersistencia.getRegistrosInsertados(),
                                solicitud.getModoIncorporacion().name(),
                                causa.causasDeclaradas,
                                causa.validacion,
                                causa.motivoExcepcion,
                                construirDatosTecnicosForenses(solicitud, resultadoPersistencia, causa),
                                resultadoPersistencia.getAdvertencias());

                // registroForense is assigned before validation, so if validation throws, the
                // catch block sees a non-null record and does not revert the lot.
                registroForense = trazabilidad.registrarExito(
                        preparacionForense,
                        resultadoForense,
                        Long.valueOf(idImportacion));
                validarRegistroForense(registroForense);

                // The forensic identifiers and hashes are exposed only after the record has passed
                // validation.
                salida.setIdFuenteForense(registroForense.getIdFuentePrincipal());
                salida.setIdOperacionForense(registroForense.getIdOperacion());
                salida.setHashOperacionForense(registroForense.getHashOperacion());
                salida.setHashResultanteForense(registroForense.getHashResultante());
            }

            /*
             * Fuera de modo forense los abonados declarados se asocian aquí,
             * después de la persistencia del lote.
             */
            if (!modoForense || (modoForense && esDestinoOtrasFuentes(solicitud))) {
                asociarAbonadosDeclarados(solicitud, resultadoPersistencia,
                        preparacionForense, registroForense, salida);
            }

            // The general audit entry is written only outside forensic mode; in forensic mode the
            // operation is traced through the forensic record instead.
            if (!modoForense) {
                servicioAuditoria.registrar(
                        "IMPORTACION",
                        "IMPORTAR_UNIVERSAL",
                        "id_importacion=" + idImportacion
                                + "; archivo=" + nombreArchivo(solicitud.getArchivo())
                                + "; tipo_fuente=" + solicitud.getConfiguracion().getTipoFuente().name()
                                + "; hash_archivo=" + resultadoPersistencia.getHashArchivoSha256()
                                + "; hash_configuracion=" + resultadoPersistencia.getHashConfiguracionSha256()
                                + "; modo_incorporacion=" + solicitud.getModoIncorporacion().name()
                                + "; abonados_objetivo=" + solicitud.getAbonadosObjetivo().size()
                                + "; abonados_asociados=" + salida.getAbonadosAsociados(),
                        resultadoPersistencia.getRegistrosInsertados());
            }

            // For example, with three linked subscribers the message ends with " Abonados
            // asociados: 3."; with none, no suffix is added.
            salida.setExitoso(true);
            if (esDestinoOtrasFuentes(solicitud)) {
                salida.setMensaje("Importación incorporada en OTRAS FUENTES. No se crearon abonados automáticamente.");
            } else {
                salida.setMensaje("Importación universal incorporada correctamente."
                        + (salida.getAbonadosAsociados() > 0
                                ? " Abonados asociados: " + salida.getAbonadosAsociados() + "."
                                : ""));
            }
            return salida;

        } catch (Exception ex) {
            // Reversion happens only when a forensic OTRAS FUENTES lot was persisted successfully
            // but no forensic record was obtained, that is, when the failure lies between
            // persistence and forensic registration.
            ResultadoPersistenciaImportacionUniversal persistida = salida.getPersistencia();
            if (modoForense
                    && esDestinoOtrasFuentes(solicitud)
                    && persistida != null
                    && persistida.isExitoso()
                    && registroForense == null) {
                // Reversion errors are caught separately and downgraded to warnings, so the
                // original exception is still the one reported.
                try {
                    ResultadoPersistenciaImportacionUniversal reversion =
                            persistencia.revertirLotePorFalloIntegracion(
                                    persistida.getIdImportacion(),
                                    "Fallo durante la integración forense posterior a la persistencia.");
                    if (reversion == null || !reversion.isExitoso()) {
                        salida.agregarAdvertencia("No pudo confirmarse la reversión automática del lote después del fallo forense.");
                    }
                } catch (Exception exReversion) {
                    salida.agregarAdvertencia("Falló la reversión automática: "
                            + safe(exReversion.getMessage()));
                }
            }

            // Under general atomicity this call can throw, and import then ends with that
            // exception instead of returning the result.
            registrarFalloForenseSeguro(preparacionForense,
                    "Falló la integración de la importación universal: " + safe(ex.getMessage()));
            // A null or blank message falls back to the exception's simple name, so an exception
            // thrown with no message is reported as, say, "IllegalStateException".
            salida.agregarError(safe(ex.getMessage()).isEmpty()
                    ? ex.getClass().getSimpleName()
                    : ex.getMessage());
            salida.setMensaje("No se pudo completar la integración de la importación universal.");
            return salida;
        }
    }

    /**
     * Null-safe: returns false when the request, its configuration or its source type is missing;
     * otherwise the routing rule for that source type decides.
     */
    private boolean esDestinoOtrasFuentes(SolicitudPersistenciaImportacionUniversal solicitud) {
        return solicitud != null
                && solicitud.getConfiguracion() != null
                && solicitud.getConfiguracion().getTipoFuente() != null
                && EnrutamientoTipoFuenteImportacionUniversal.usaOtrasFuentes(
                solicitud.getConfiguracion().getTipoFuente());
    }

    // La causa se toma de los metadatos de la sesión forense; no se consulta al resolutor.
    private ResultadoCausaForense resolverCausaForense(long idImportacion,
                                                       PreparacionImportacionForense preparacion,
                                                       ResolutorDiscrepanciaCausa resolutor,
                                                       File archivo) {
        // Always continues and marks the validation with the session-metadata label, leaving the
        // declared causes and the exception reason empty.
        return new ResultadoCausaForense(true, "", "METADATO_SESION_FORENSE", "");
    }

    /**
     * Links the lot's events to subscriber numbers, either to manually given target numbers or to
     * numbers grouped from the events themselves, and fills the affected-subscriber counts in the
     * result.
     */
    private void asociarAbonadosDeclarados(
            SolicitudPersistenciaImportacionUniversal solicitud,
            ResultadoPersistenciaImportacionUniversal persistenciaResultado,
            PreparacionImportacionForense preparacionForense,
            RegistroOperacionImportacionForense registroForense,
            ResultadoImportacionUniversalIntegrada salida) {

        if (esDestinoOtrasFuentes(solicitud)) {
            // Otras Fuentes no crea abonados.
            return;
        }
        ModoClasificacionAbonadosImportacion modoClasificacion =
                solicitud.getConfiguracion().getModoClasificacionAbonados();
        // With SIN_CLASIFICACION no linking happens and the counts in the result keep their prior
        // values.
        if (modoClasificacion == ModoClasificacionAbonadosImportacion.SIN_CLASIFICACION) {
            return;
        }

        long idImportacion = persistenciaResultado.getIdImportacion();
        ServicioAbonados.ContextoAuditoria contexto;
        // A forensic audit context needs an active preparation with a session id and a confirmed
        // record with a positive operation id; if any of these is missing, the normal context is
        // used.
        if (preparacionForense != null
                && preparacionForense.isActiva()
                && preparacionForense.getSesion() != null
                && preparacionForense.getSesion().getIdSesion() != null
                && registroForense != null
                && registroForense.getIdOperacion() > 0L) {
            contexto = ServicioAbonados.ContextoAuditoria.forense(
                    "IMPORTADOR_UNIVERSAL",
                    preparacionForense.getSesion().getIdSesion(),
                    registroForense.getIdOperacion(),
                    registroForense.getHashResultante());
        } else {
            contexto = ServicioAbonados.ContextoAuditoria.normal("IMPORTADOR_UNIVERSAL");
        }

        ServicioAbonados servicioAbonados = new ServicioAbonados(contexto);

        // ABONADOS_OBJETIVO with an empty manual list does not stop here; it falls through to the
        // declared-number grouping below.
        List<String> objetivosManuales = solicitud.obtenerAbonadosObjetivoNormalizados();
        if (modoClasificacion == ModoClasificacionAbonadosImportacion.ABONADOS_OBJETIVO
                && !objetivosManuales.isEmpty()) {
            // Every manual number is linked to all events of the lot; a lot with no events yields
            // a warning and leaves the counts unset.
            List<Integer> idsEventos = integracionDAO.listarIdsEventos(idImportacion);
            if (idsEventos.isEmpty()) {
                salida.agregarAdvertencia("No se encontraron eventos del lote para asociar a los abonados objetivo.");
                return;
            }
            int relaciones = 0;
            for (String numero : objetivosManuales) {
                ServicioAbonados.ResultadoImportacionAbonado resultado =
                        servicioAbonados.vincularNumeroAImportacion(
                                idImportacion,
                                numero,
                                "",
                                "Abonado objetivo indicado manualmente en el Importador Universal.",
                                "IMPORTADOR_UNIVERSAL",
                                "MANUAL",
                                idsEventos,
                                "MANUAL");
                // Results without a subscriber add neither an id nor relations; the relation total
                // sums the events each call reports as assigned.
                if (resultado != null && resultado.getAbonado() != null) {
                    salida.agregarIdAbonadoAfectado(resultado.getAbonado().getIdAbonado());
                    relaciones += resultado.getCantidadEventosAsignados();
                }
            }
            // The subscriber count comes from the result's collection of affected ids, not from
            // the number of loop iterations.
            salida.setAbonadosAsociados(salida.getIdsAbonadosAfectados().size());
            salida.setRelacionesAbonadoCreadas(relaciones);
            return;
        }

        // Events are grouped by the subscriber number declared in each event, then merged by
        // normalized number.
        Map<String, List<Integer>> gruposCrudos =
                integracionDAO.agruparEventosPorAbonadoDeclarado(idImportacion);
        Map<String, GrupoAbonado> grupos = normalizarGrupos(gruposCrudos);
        if (grupos.isEmpty()) {
            salida.agregarAdvertencia("Se indicó que la fuente contiene abonados objetivo, pero no se obtuvo un valor utilizable. Los eventos permanecen sin clasificación.");
            return;
        }

        // A single group is linked as PRINCIPAL_DECLARADO; with two or more groups each is linked
        // as DECLARADO_CLIENTES.
        boolean unico = grupos.size() == 1;
        int relaciones = 0;
        for (GrupoAbonado grupo : grupos.values()) {
            String origenVinculo = unico ? "PRINCIPAL_DECLARADO" : "DECLARADO_CLIENTES";
            ServicioAbonados.ResultadoImportacionAbonado resultado =
                    servicioAbonados.vincularNumeroAImportacion(
                            idImportacion,
                            grupo.numeroMostrado,
                            "",
                            "Alta/asociación automática desde Importador Universal.",
                            "IMPORTADOR_UNIVERSAL",
                            origenVinculo,
                            grupo.idsEventos,
                            "AUTOMATICA_IMPORTADOR_UNIVERSAL");
            if (resultado != null && resultado.getAbonado() != null) {
                salida.agregarIdAbonadoAfectado(resultado.getAbonado().getIdAbonado());
                relaciones += resultado.getCantidadEventosAsignados();
            }
        }
        salida.setAbonadosAsociados(salida.getIdsAbonadosAfectados().size());
        salida.setRelacionesAbonadoCreadas(relaciones);
    }

    /**
     * Merges raw groups whose numbers normalize to the same key and keeps insertion order; never
     * returns null.
     */
    private Map<String, GrupoAbonado> normalizarGrupos(Map<String, List<Integer>> gruposCrudos) {
        Map<String, GrupoAbonado> salida = new LinkedHashMap<>();
        if (gruposCrudos == null) {
            return salida;
        }
        for (Map.Entry<String, List<Integer>> entry : gruposCrudos.entrySet()) {
            String numero = safe(entry.getKey());
            String clave = normalizadorNumero.normalizar(numero);
            // Entries whose trimmed number or normalized key is empty are dropped, so their events
            // stay unlinked.
            if (numero.isEmpty() || clave.isEmpty()) {
                continue;
            }
            // The first raw number seen for a key is kept for display; for example, raw keys "600
            // 111 222" with [3,5] and "600111222" with [5,7] that normalize alike become one group
            // shown as "600 111 222" with [3,5,7].
            GrupoAbonado grupo = salida.computeIfAbsent(clave, k -> new GrupoAbonado(numero));
            if (entry.getValue() != null) {
                for (Integer id : entry.getValue()) {
                    // Only positive, non-null ids are kept, and duplicates are skipped by a linear
                    // search of the group's list.
                    if (id != null && id.intValue() > 0 && !grupo.idsEventos.contains(id)) {
                        grupo.idsEventos.add(id);
                    }
                }
            }
        }
        return salida;
    }

    private ConfiguracionFuenteForense construirConfiguracionFuenteForense(
            SolicitudPersistenciaImportacionUniversal solicitud) {
        // The format is the uppercased file extension, so "datos.xlsx" gives "XLSX".
        String formato = extension(solicitud.getArchivo()).toUpperCase(Locale.ROOT);
        ConfiguracionFuenteForense configuracion = ConfiguracionFuenteForense.formatoExterno(
                formato,
                "UNIV-EXCEL-001",
                "ASISTIDO",
                FamiliaFormatoForense.EXTERNO_COMPATIBLE);
        configuracion.setTipoFuente("IMPORTADOR_UNIVERSAL_" + solicitud.getConfiguracion().getTipoFuente().name());
        configuracion.setDescripcionPublica("Importación universal Excel configurada por el operador");
        configuracion.setVersionAdaptador("1.0");
        // General atomicity is enabled only for source types that use the historical dataset; this
        // later makes forensic recording failures abort the import.
        configuracion.setAtomicidadGeneral(solicitud.getConfiguracion() != null
                && solicitud.getConfiguracion().getTipoFuente() != null
                && solicitud.getConfiguracion().getTipoFuente().usaDatasetHistorico());
        return configuracion;
    }

    private String construirDatosTecnicosForenses(
            SolicitudPersistenciaImportacionUniversal solicitud,
            ResultadoPersistenciaImportacionUniversal resultado,
            ResultadoCausaForense causa) {
        // Builds a semicolon-separated key=value line; the subscriber list goes through
        // limpiarListaTraza so its values cannot introduce extra separators.
        return "procesamiento=IMPORTADOR_UNIVERSAL_V1"
                + "; tipo_fuente=" + solicitud.getConfiguracion().getTipoFuente().name()
                + "; id_configuracion=" + solicitud.getConfiguracion().getIdConfiguracion()
                + "; version_configuracion=" + solicitud.getConfiguracion().getVersionConfiguracion()
                + "; hash_archivo=" + safe(resultado.getHashArchivoSha256())
                + "; hash_configuracion=" + safe(resultado.getHashConfiguracionSha256())
                + "; id_importacion=" + resultado.getIdImportacion()
                + "; modo_incorporacion=" + solicitud.getModoIncorporacion().name()
                + "; abonados_objetivo=" + limpiarListaTraza(solicitud.getAbonadosObjetivo())
                + "; metadatos_forenses=SESION"
                + "; configuracion={" + solicitud.getConfiguracion().construirResumenTrazable() + "}";
    }

    /**
     * Copies the forensic ids onto the stored lot and appends them to its detail text; it throws
     * IllegalStateException if the lot is missing or the update reports false.
     */
    private void vincularRegistroForenseAlLote(long idImportacion,
                                               RegistroOperacionImportacionForense registro) {
        ImportacionDatos importacion = importacionDAO.obtenerPorId(idImportacion);
        if (importacion == null) {
            throw new IllegalStateException("No se encontró el lote universal para vincular su registro forense.");
        }
        importacion.setIdFuenteForense(registro.getIdFuentePrincipal());
        importacion.setIdOperacionForense(registro.getIdOperacion());
        importacion.setDetalle(safe(importacion.getDetalle())
                + "; id_fuente_forense=" + registro.getIdFuentePrincipal()
                + "; id_operacion_forense=" + registro.getIdOperacion()
                + "; hash_operacion_forense=" + safe(registro.getHashOperacion()));
        if (!importacionDAO.actualizar(importacion)) {
            throw new IllegalStateException("No se pudo vincular la importación universal con su operación forense.");
        }
    }

    /**
     * A record counts as confirmed only with positive source and operation ids; otherwise the
     * thrown exception sends import into its catch path.
     */
    private void validarRegistroForense(RegistroOperacionImportacionForense registro) {
        if (registro == null
                || registro.getIdFuentePrincipal() <= 0L
                || registro.getIdOperacion() <= 0L) {
            throw new IllegalStateException("La trazabilidad forense no devolvió un registro confirmado.");
        }
    }

    /**
     * Does nothing without an active preparation; a recording failure is ignored unless the
     * preparation uses general atomicity.
     */
    private void registrarFalloForenseSeguro(PreparacionImportacionForense preparacion,
                                             String detalle) {
        if (preparacion == null || !preparacion.isActiva()) {
            return;
        }
        try {
            trazabilidad.registrarFallo(preparacion, detalle);
        } catch (Exception ex) {
            if (preparacion.isAtomicidadGeneral()) {
                // Runtime exceptions are rethrown unchanged, and checked ones are wrapped in
                // IllegalStateException so the caller still fails.
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                }
                throw new IllegalStateException("No se pudo cerrar en forma fail-closed la importación universal GENERAL.", ex);
            }
        }
    }

    private void copiarObservacionesPersistencia(
            ResultadoPersistenciaImportacionUniversal origen,
            ResultadoImportacionUniversalIntegrada destino) {
        if (origen == null || destino == null) {
            return;
        }
        // Warnings are copied before errors, each in the order the persistence result lists them.
        for (String advertencia : origen.getAdvertencias()) {
            destino.agregarAdvertencia(advertencia);
        }
        for (String error : origen.getErrores()) {
            destino.agregarError(error);
        }
    }

    /**
     * Returns "[]" for null or empty input; for example ["600;1", " ", null] becomes "[600,1]"
     * because values are trimmed, semicolons and line breaks are replaced, and blank entries are
     * dropped.
     */
    private String limpiarListaTraza(List<String> valores) {
        if (valores == null || valores.isEmpty()) {
            return "[]";
        }
        List<String> limpios = new ArrayList<>();
        for (String valor : valores) {
            String texto = safe(valor).replace(';', ',').replace('\n', ' ').replace('\r', ' ');
            if (!texto.isEmpty()) {
                limpios.add(texto);
            }
        }
        return limpios.toString();
    }

    /**
     * Joins the values with " | " in the set's iteration order; null or empty input gives an empty
     * string.
     */
    private String unir(Set<String> valores) {
        if (valores == null || valores.isEmpty()) {
            return "";
        }
        return String.join(" | ", valores);
    }

    /**
     * Trims, uppercases with the root locale and collapses whitespace runs, so " causa  a "
     * becomes "CAUSA A".
     */
    private String normalizarCausa(String valor) {
        return safe(valor).toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * Falls back to "EXCEL" when the name has no dot or ends with one; a name such as ".xlsx"
     * still yields "xlsx".
     */
    private String extension(File archivo) {
        String nombre = nombreArchivo(archivo);
        int punto = nombre.lastIndexOf('.');
        return punto >= 0 && punto + 1 < nombre.length()
                ? nombre.substring(punto + 1)
                : "EXCEL";
    }

    private String nombreArchivo(File archivo) {
        return archivo == null ? "" : safe(archivo.getName());
    }

    /**
     * Null becomes an empty string and other values are trimmed; the callers rely on this to never
     * concatenate or test null.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Immutable outcome of cause resolution; null text fields are stored as empty strings, and
     * continuar false sends import down the cancellation path.
     */
    private static final class ResultadoCausaForense {
        private final boolean continuar;
        private final String causasDeclaradas;
        private final String validacion;
        private final String motivoExcepcion;

        private ResultadoCausaForense(boolean continuar,
                                      String causasDeclaradas,
                                      String validacion,
                                      String motivoExcepcion) {
            this.continuar = continuar;
            this.causasDeclaradas = causasDeclaradas == null ? "" : causasDeclaradas;
            this.validacion = validacion == null ? "" : validacion;
            this.motivoExcepcion = motivoExcepcion == null ? "" : motivoExcepcion;
        }
    }

    /**
     * Groups the positive, unique event ids for one normalized subscriber number, kept with the
     * first raw number seen for display.
     */
    private static final class GrupoAbonado {
        private final String numeroMostrado;
        private final List<Integer> idsEventos;

        private GrupoAbonado(String numeroMostrado) {
            this.numeroMostrado = numeroMostrado;
            this.idsEventos = new ArrayList<>();
        }
    }
}
