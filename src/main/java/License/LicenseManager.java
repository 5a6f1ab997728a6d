/*
 * Decides at startup whether the program may run under its license, and records the outcome.
 * initTelemetryYStrikes keeps a per-machine run history and a local strike counter in the user
 * settings, which are loaded and saved through AjustesManager. validarLicencia then looks up this
 * machine's row in a public CSV by a hashed machine code and verifies its token. It asks
 * ControlAccesoLicenciasV751 for a verdict, and then either caches the license for offline use or
 * falls back to that cache with a grace period that shrinks as strikes grow. Every rejection path
 * reports a strike through StrikesClient and shows a blocking dialog; a success leaves a
 * UiSnapshot that getTextoBarraLicencia and the UI read afterwards.
 */
package License;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;

import java.awt.Component;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LicenseManager {

    /**
     * Returns the machine code from GeneradorCodigo; only diagnosticoRapido calls it, while the
     * other methods call GeneradorCodigo directly.
     */
    private static String obtenerCuiLocal() {
        return GeneradorCodigo.obtenerCodigoUnico();
    }

    // ===== Formatos y snapshot para UI =====
    private static final DateTimeFormatter FMT_LOG =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(BeldelorLicensingConfig.ZONE_ID_AR);
    /**
     * Day/month/year without a zone, used only for the LocalDate values in the status-bar text.
     * FMT_LOG carries the configured zone so that it can format a ZonedDateTime with its time.
     */
    private static final DateTimeFormatter FMT_UI_DATE =
            DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Immutable result of the last successful validation. online is true only when a token was
     * verified in that run; conecteseAntes is null online and holds the offline grace deadline
     * otherwise; timestampAR is when the snapshot was built.
     */
    public static final class UiSnapshot {
        public final boolean online;
        public final String idLicencia;
        public final LocalDate exp;
        public final LocalDate conecteseAntes;
        public final LocalDateTime timestampAR;

        public UiSnapshot(boolean online, String idLicencia, LocalDate exp, LocalDate conecteseAntes, LocalDateTime timestampAR) {
            this.online = online;
            this.idLicencia = idLicencia;
            this.exp = exp;
            this.conecteseAntes = conecteseAntes;
            this.timestampAR = timestampAR;
        }
    }

    /**
     * Written only at the two success exits of validarLicencia, so it stays null until one of them
     * is reached and keeps its old value after a blocked run. volatile lets a UI thread see a
     * newly assigned snapshot without locking.
     */
    private static volatile UiSnapshot LAST_UI_SNAPSHOT = null;

    /**
     * May return null when no validation has succeeded in this process.
     */
    public static UiSnapshot getLastUiSnapshot() { return LAST_UI_SNAPSHOT; }

    /** Texto compacto para la barra de licencia (usa el último snapshot) */
    public static String getTextoBarraLicencia() {
        // Reads the field once into a local, so every part of the text comes from the same
        // snapshot even if validarLicencia replaces it concurrently.
        UiSnapshot s = LAST_UI_SNAPSHOT;
        // An empty string tells the caller there is nothing to show yet.
        if (s == null) return "";
        // A blank or missing id prints as SIN_ID and a missing expiry as SIN_FECHA, so the text is
        // never built from null.
        String id = (s.idLicencia == null || s.idLicencia.isBlank()) ? "SIN_ID" : s.idLicencia.trim();
        String vence = (s.exp == null) ? "SIN_FECHA" : s.exp.format(FMT_UI_DATE);
        if (s.online) {
            return "Licencia " + id + " activa · Vence " + vence + " · Online";
        }
        // Offline snapshots append their grace deadline, giving for example "... · Offline ·
        // Conéctese antes del dd/MM/yyyy"; without a deadline only "· Offline" is shown.
        String antes = (s.conecteseAntes == null) ? "" : s.conecteseAntes.format(FMT_UI_DATE);
        if (antes.isEmpty()) {
            return "Licencia " + id + " activa · Vence " + vence + " · Offline";
        }
        return "Licencia " + id + " activa · Vence " + vence + " · Offline · Conéctese antes del " + antes;
    }

    // ===== Config de salida consola (UTF-8) =====
    private static volatile boolean salidaConsolaUtf8Configurada = false;

    /**
     * Runs at most once per process: the synchronized method checks the flag first. Each step sits
     * in its own try, so a failing setOut does not skip setErr or the logger change. The flag is
     * set even when every step failed, so nothing is ever retried.
     */
    private static synchronized void configurarSalidaConsolaUtf8() {
        if (salidaConsolaUtf8Configurada) return;

        try {
            // Autoflush is on, so each println appears at once instead of waiting in a buffer.
            System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        } catch (Throwable ignored) {}

        try {
            System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        } catch (Throwable ignored) {}

        try {
            // Only the root logger's ConsoleHandlers are switched to UTF-8; handlers on child
            // loggers or ones added later keep their own encoding.
            Logger raiz = LogManager.getLogManager().getLogger("");
            if (raiz != null) {
                for (Handler h : raiz.getHandlers()) {
                    if (h instanceof ConsoleHandler) {
                        try {
                            h.setEncoding(StandardCharsets.UTF_8.name());
                        } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {}

        salidaConsolaUtf8Configurada = true;
    }

    // ===================== Telemetría local previa a la validación =====================
    /**
     * Telemetría local:
     *  - Guarda en ajustes.cms la primera fecha en que la app se ejecutó de verdad.
     *  - Lleva el registro de días de ejecución.
     *  - Incrementa rollbackAnomalyStrikes si detecta que el reloj retrocedió.
     *  - Registra un strike si NO existe ajustes.cms (a lo sumo uno por día).
     */
    public static void initTelemetryYStrikes() {
        // Done first so that any console text written during licensing uses UTF-8.
        configurarSalidaConsolaUtf8();

        // The date and the timestamp both use the configured zone, so date comparisons below do
        // not depend on the machine's default zone.
        LocalDate hoyAR = LocalDate.now(BeldelorLicensingConfig.ZONE_ID_AR);
        LocalDateTime ahoraAR = BeldelorLicensingConfig.nowAR();

        // aj is used whether or not the settings file existed; existeArchivo only decides whether
        // a missing-file strike is due.
        AjustesUsuario aj = AjustesManager.cargar();
        boolean ajustesExiste = AjustesManager.existeArchivo();

        // Si NO existe ajustes.cms, registrar a lo sumo 1 strike por día (para diagnóstico)
        if (!ajustesExiste) {
            // The stored date limits this to one strike per calendar day: three starts on the same
            // day without the file add a single strike.
            LocalDate lastMissing = aj.getLastMissingAjustesStrikeAR();
            if (lastMissing == null || !lastMissing.equals(hoyAR)) {
                try {
                    String cui = GeneradorCodigo.obtenerCodigoUnico();
                    String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);
                    String idLic = (aj.getIdLicencia() == null) ? "" : aj.getIdLicencia();
                    // A failed remote report is swallowed; the local strike below is still
                    // counted.
                    StrikesClient.sumar(cuiIndex, idLic, "missing_ajustes.cms");
                } catch (Throwable ignore) {}
                // A null counter counts as 0, and Math.max keeps the stored value non-negative.
                aj.setLocalStrikes(Math.max(0, (aj.getLocalStrikes() == null ? 0 : aj.getLocalStrikes()) + 1));
                aj.setLastMissingAjustesStrikeAR(hoyAR);
            }
        }

        // ======= Primer corrimiento absoluto: inicializar todo SIN "explotar" con rollback =======
        if (aj.getFirstEverActualRunDateTime() == null) {
            // Primera vez que se registra un corrimiento real
            aj.setFirstEverActualRunDateTime(ahoraAR);
            // First-ever run: there is no earlier date to compare with, so the run dates are
            // seeded and the rollback check below is skipped.
            aj.setLastRunDate(hoyAR);
            aj.setLastRunDateTime(ahoraAR);

            // A null list from the settings is replaced by a new one, which must then be stored
            // back with the setter.
            List<LocalDate> dias = aj.getFechasDeEjecucion();
            if (dias == null) dias = new ArrayList<>();
            // Agregar hoy como día de ejecución si no está ya (no debería estar nunca)
            if (dias.isEmpty() || !hoyAR.equals(dias.get(dias.size() - 1))) {
                dias.add(hoyAR);
            }
            aj.setFechasDeEjecucion(dias);

            // Returns without checking for rollback or adding strikes, because nothing earlier has
            // been recorded.
            AjustesManager.guardar(aj);
            // Primer corrimiento: no marcamos rollback, no sumamos strikes
            return;
        }

        // ======= Corrida mismo día / día siguiente / rollback =======
        LocalDate last = aj.getLastRunDate();
        // Only calendar dates are compared. Last run on day D and today D-1 counts as a rollback,
        // but a clock moved back within the same day, or a second run on D, does not.
        boolean rollback = (last != null) && hoyAR.isBefore(last);
        if (rollback) {
            // This counter is cleared only by the successful online path of validarLicencia;
            // offline runs leave it as it is.
            aj.setRollbackAnomalyStrikes(aj.getRollbackAnomalyStrikes() + 1);
            // Registrar también a flota/global para diagnóstico
            try {
                String cui = GeneradorCodigo.obtenerCodigoUnico();
                String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);
                String idLic = (aj.getIdLicencia() == null) ? "" : aj.getIdLicencia();
                StrikesClient.sumar(cuiIndex, idLic, "telemetry:rollback_detected");
            } catch (Throwable ignore) {}
            // Incrementar strikes locales como "sanción"
            aj.setLocalStrikes(Math.max(0, (aj.getLocalStrikes() == null ? 0 : aj.getLocalStrikes()) + 1));
        }

        // Actualizar fecha/tiempo de último arranque
        aj.setLastRunDate(hoyAR);
        // The last run date is overwritten even after a rollback, so the earlier date becomes the
        // new baseline and a later start on that same date is not counted again.
        aj.setLastRunDateTime(ahoraAR);

        // Registrar el día de ejecución (sin duplicar el de hoy)
        List<LocalDate> dias = aj.getFechasDeEjecucion();
        // A null list is replaced by a fresh one and stored back below.
        if (dias == null) dias = new ArrayList<>();
        // Only the last entry is compared with today. Repeated runs on one day add nothing, but
        // after a rollback a date already present earlier in the list is appended again, so the
        // list keeps run order rather than being sorted and unique.
        if (dias.isEmpty() || !hoyAR.equals(dias.get(dias.size() - 1))) {
            dias.add(hoyAR);
        }
        aj.setFechasDeEjecucion(dias);

        // Persists the run dates, the rollback counter and any strike added above in a single
        // save.
        AjustesManager.guardar(aj);
        // No reseteamos rollbackAnomalyStrikes acá; se limpia SOLO en validación online OK.
    }

    // ===================== Helpers de estado / strikes =====================
    /** Se invoca SOLO en validación ONLINE exitosa. Inicializa el registro remoto y resetea strikes locales. */
    public static void registrarOnlineOkStrikeIfNeeded(String idLicencia) {
        // Reports online_ok to initialize the remote record, then sets local strikes to 0, records
        // the reset date and saves. All of it sits in one silent try, so if inicializar throws the
        // local strikes are not reset. It reloads the settings, so it sees what validarLicencia
        // saved just before calling it.
        try {
            AjustesUsuario aj = AjustesManager.cargar();
            String cui = GeneradorCodigo.obtenerCodigoUnico();
            String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);
            String idLic = (idLicencia == null) ? "" : idLicencia;

            // 1) Inicializa/actualiza el registro global (flota) para este equipo
            StrikesClient.inicializar(cuiIndex, idLic, "online_ok");

            // 2) Resetear strikes locales y marcar último reset
            aj.setLocalStrikes(0);
            // The reset date uses the same configured zone as every other date in this class.
            aj.setLastStrikesResetAR(LocalDate.now(BeldelorLicensingConfig.ZONE_ID_AR));

            AjustesManager.guardar(aj);
        } catch (Throwable t) {
            // silencioso
        }
    }

    // ===================== Enforcement por estado remoto =====================
    /** Bloqueo duro por revocada con contabilización de strike + persistencia. */
    public static void bloquearRevocadaConStrike(String idLicencia, Component parent) {
        // The remote strike comes first and the local increment second, in one try, so if the
        // remote call throws, the local strike is not saved. The dialog is shown in every case;
        // the caller returns after this method.
        try {
            String cui = GeneradorCodigo.obtenerCodigoUnico();
            String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);
            String idLic = (idLicencia == null) ? "" : idLicencia;

            // 1) Strike remoto sincronizado
            StrikesClient.sumar(cuiIndex, idLic, "revocada_remota");

            // 2) Persistir strike local
            AjustesUsuario aj = AjustesManager.cargar();
            aj.setLocalStrikes(Math.max(0, (aj.getLocalStrikes() == null ? 0 : aj.getLocalStrikes()) + 1));
            AjustesManager.guardar(aj);
        } catch (Throwable ignore) {}

        // Shown outside the try, so a blocked state is always reported to the user even when
        // recording the strike failed.
        LicenseDialogs.showRevocada(idLicencia, parent);
    }

    /** Bloqueo duro por vencida con contabilización de strike + persistencia. */
    public static void bloquearVencidaConStrike(String idLicencia, Component parent) {
        // Same order as the revoked case: the remote tag vencida, then a local +1 and save, then
        // the dialog, with a failure in either strike step skipping the rest of the try.
        try {
            String cui = GeneradorCodigo.obtenerCodigoUnico();
            String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);
            String idLic = (idLicencia == null) ? "" : idLicencia;

            // 1) Strike remoto sincronizado
            StrikesClient.sumar(cuiIndex, idLic, "vencida");

            // 2) Persistir strike local
            AjustesUsuario aj = AjustesManager.cargar();
            aj.setLocalStrikes(Math.max(0, (aj.getLocalStrikes() == null ? 0 : aj.getLocalStrikes()) + 1));
            AjustesManager.guardar(aj);
        } catch (Throwable ignore) {}

        // Always reached; the local strike makes the next offline start get a smaller grace cap.
        LicenseDialogs.showVencida(idLicencia, parent);
    }

    /** Bloqueo duro por suspendida con contabilización de strike + persistencia. */
    public static void bloquearSuspendidaConStrike(String idLicencia, Component parent) {
        // Reports under the tag suspendida_offline for every caller, including the remote
        // SUSPENDIDA verdict and not only offline blocks.
        try {
            String cui = GeneradorCodigo.obtenerCodigoUnico();
            String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);
            String idLic = (idLicencia == null) ? "" : idLicencia;

            // 1) Strike remoto sincronizado
            StrikesClient.sumar(cuiIndex, idLic, "suspendida_offline");

            // 2) Persistir strike local
            AjustesUsuario aj = AjustesManager.cargar();
            aj.setLocalStrikes(Math.max(0, (aj.getLocalStrikes() == null ? 0 : aj.getLocalStrikes()) + 1));
            AjustesManager.guardar(aj);
        } catch (Throwable ignore) {}

        // Always reached, after the strike attempt, whether or not that attempt succeeded.
        LicenseDialogs.showSuspendida(idLicencia, parent);
    }

    // ===================== Validación online/offline =====================
    public static void validarLicencia() {
        // The hashed machine code serves both as the CSV lookup key and as the value compared
        // against the code inside the token.
        String cuiLocal = GeneradorCodigo.obtenerCodigoUnico();
        String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cuiLocal);

        // === DIAGNÓSTICO ===
        diagCabecera(cuiLocal, cuiIndex);

        // These stay null when the lookup finds nothing, the row has no token, or an exception
        // interrupts the try.
        TokenInfo tinfo = null;
        Exception onlineErr = null;
        String tokenPlano = null;
        LicensingCsvClient.PublicRecord rec = null;

        try {
            // rec is null when no CSV row matches this cuiIndex.
            rec = LicensingCsvClient.buscarPorCuiIndex(BeldelorLicensingConfig.publicCsvUrl(), cuiIndex);
            if (rec != null && rec.token != null && !rec.token.isBlank()) {
                tokenPlano = rec.token;
                // Only a non-blank token is verified. A null result or an exception here leaves
                // tinfo null, and the evaluator receives that as an unverified token.
                tinfo = TokenInfo.parseAndVerify(rec.token, BeldelorLicensingConfig.tokenSecret());
            }
        } catch (Exception ex) {
            onlineErr = ex;
            // Tells a failed token verification (a row with a token was received) apart from a
            // failed lookup; only the lookup failure is reported remotely as network_error.
            boolean respuestaConToken = (rec != null && rec.token != null && !rec.token.isBlank());
            System.err.println("[LicenseManager] "
                    + (respuestaConToken
                    ? "Token online invalido: "
                    : "Consulta online fallida: ")
                    + ex.getClass().getSimpleName());
            if (!respuestaConToken) {
                // Registrar a la flota que hubo un fallo de red/consulta online.
                try {
                    // The license id is empty because no token has been parsed at this point.
                    StrikesClient.sumar(cuiIndex, "", "network_error:" + ex.getClass().getSimpleName());
                } catch (Throwable ignore) {}
            }
        }

        // === Estado remoto & control de acceso central ===
        String estadoRemoto = extraerEstadoRemoto(rec);
        // Each optional column is read under its main name or any alias, and the first one present
        // wins. A null result means the column is absent, and then the stored local setting is
        // left untouched below.
        Boolean vpMapaRemoto = extraerBooleanoRemoto(rec,
                "VP_MAPA", "VPMAPA", "VISTA_PREVIA_MAPA", "VISTA_PREVIA");
        Boolean mdReporteRemoto = extraerBooleanoRemoto(rec,
                "MD_REPORTE", "MODULO_REPORTE", "MODULO_ANALITICO");
        String tipoLicenciaRemoto = extraerTextoRemoto(rec,
                "TIPO_LIC", "TIPO_LICENCIA");
        Boolean mdForenseRemoto = extraerBooleanoRemoto(rec,
                "MD_FORENSE", "MODULO_FORENSE", "MODO_FORENSE");

        // Connectivity counts as fine when no exception occurred or a row was obtained anyway, so
        // a verification exception after a successful lookup still counts as online. The evaluator
        // also gets whether a row and a verified token exist, both machine indexes and the remote
        // state.
        ControlAccesoLicenciasV751.Dictamen dictamen = ControlAccesoLicenciasV751.evaluar(
                onlineErr == null || rec != null,
                rec != null,
                tinfo != null,
                cuiIndex,
                tinfo == null ? null : tinfo.getCuiIndex(),
                estadoRemoto
        );

        // Only AUTORIZADA and SIN_CONEXION continue; every other verdict ends in a dialog and a
        // return.
        if (dictamen != ControlAccesoLicenciasV751.Dictamen.AUTORIZADA
                && dictamen != ControlAccesoLicenciasV751.Dictamen.SIN_CONEXION) {
            // The token's id is preferred, and the cached id from the settings is the fallback. It
            // is used for the strike reports and the dialogs.
            String idLicencia = (tinfo != null) ? tinfo.getIdLicencia() : null;
            if (idLicencia == null || idLicencia.isBlank()) {
                idLicencia = AjustesManager.cargar().getIdLicencia();
            }
            switch (dictamen) {
                case SUSPENDIDA:
                    bloquearSuspendidaConStrike(idLicencia, null);
                    return;
                case REVOCADA:
                    bloquearRevocadaConStrike(idLicencia, null);
                    return;
                case EQUIPO_NO_COINCIDE:
                    // A token issued for another machine is reported as cui_mismatch and shown
                    // with the revoked dialog; unlike the bloquear methods, no local strike is
                    // added here.
                    try {
                        StrikesClient.sumar(cuiIndex, idLicencia, "cui_mismatch");
                    } catch (Throwable ignore) {}
                    System.err.println("[LicenseManager] Licencia rechazada: el token corresponde a otro equipo.");
                    LicenseDialogs.showRevocada(idLicencia, null);
                    return;
                case TOKEN_INVALIDO:
                case SIN_REGISTRO:
                case ESTADO_NO_AUTORIZADO:
                    // The tag is built from the verdict name, for example
                    // rechazo_online:token_invalido; Locale.ROOT keeps the lowercasing independent
                    // of the user's locale.
                    try {
                        StrikesClient.sumar(cuiIndex, idLicencia, "rechazo_online:" + dictamen.name().toLowerCase(Locale.ROOT));
                    } catch (Throwable ignore) {}
                    System.err.println("[LicenseManager] Licencia rechazada: " + dictamen);
                    LicenseDialogs.showNoEncontradaORevocada(idLicencia, cuiLocal, null);
                    return;
            }
            // Reached only for a verdict not listed in the switch; throwing keeps such a verdict
            // from silently falling through to the allowed paths.
            throw new IllegalStateException("Dictamen de licencia no contemplado: " + dictamen);
        }

        // (1) Validación de expiración local por si el token trae exp
        if (dictamen == ControlAccesoLicenciasV751.Dictamen.AUTORIZADA && tinfo != null && tinfo.getExp() != null) {
            // The expiry date is the last valid day: the block applies only when today is after
            // exp, so on exp itself the program still runs.
            LocalDate hoyAR = LocalDate.now(BeldelorLicensingConfig.ZONE_ID_AR);
            if (hoyAR.isAfter(tinfo.getExp())) {
                // Registrar strike de expirada
                bloquearVencidaConStrike(tinfo.getIdLicencia(), null);
                return;
            }
        }

        // Persistir controles remotos (módulos / tipo de licencia)
        if (dictamen == ControlAccesoLicenciasV751.Dictamen.AUTORIZADA) {
            // Remote module flags and the license type are saved before the token cache. Only
            // non-null values overwrite the local ones, and a failure is logged without stopping
            // validation.
            try {
                AjustesUsuario ajustesRemotos = AjustesManager.cargar();
                if (vpMapaRemoto != null) {
                    ajustesRemotos.setVpMapaHabilitado(vpMapaRemoto);
                }
                if (mdReporteRemoto != null) {
                    ajustesRemotos.setMdReporteHabilitado(mdReporteRemoto);
                }
                if (tipoLicenciaRemoto != null) {
                    ajustesRemotos.setTipoLicencia(tipoLicenciaRemoto);
                }
                if (mdForenseRemoto != null) {
                    ajustesRemotos.setMdForenseHabilitado(mdForenseRemoto);
                }
                AjustesManager.guardar(ajustesRemotos);
                System.out.println("[LicenseManager] VP_MAPA remoto=" + vpMapaRemoto);
                System.out.println("[LicenseManager] MD_REPORTE remoto=" + mdReporteRemoto);
                System.out.println("[LicenseManager] TIPO_LIC remoto=" + tipoLicenciaRemoto);
                System.out.println("[LicenseManager] MD_FORENSE remoto=" + mdForenseRemoto);
            } catch (Throwable persistEx) {
                System.out.println("[LicenseManager] No se pudieron persistir los controles remotos: " + persistEx.getMessage());
            }
        }

        // Only an authorized verdict with a verified token gets here; SIN_CONEXION, or AUTORIZADA
        // without a token, falls through to the offline checks below.
        if (dictamen == ControlAccesoLicenciasV751.Dictamen.AUTORIZADA && tinfo != null) {
            // Cache (offline)
            AjustesUsuario aj = AjustesManager.cargar();
            // Copies the verified token fields into the settings so that the offline path on a
            // later start can use them without the network.
            aj.actualizarCacheLicenciaDesdeToken(
                    cuiLocal,
                    null,
                    tinfo.getIdLicencia(),
                    tinfo.getCuiIndex(),
                    tinfo.getExp(),
                    tinfo.getGraceDays(),
                    tinfo.getNonce(),
                    tinfo.getIssuedAtUtc()
            );
            // The raw token is cached only when it is non-blank; otherwise any earlier cached
            // token is kept.
            if (tokenPlano != null && !tokenPlano.isBlank()) {
                aj.setTokenCache(tokenPlano);
            }
            aj.setEstadoLocalCache("ACTIVA");
            aj.setTokenValido(Boolean.TRUE);

            // Limpiar anomalías de rollback por ONLINE OK
            aj.setRollbackAnomalyStrikes(0);
            // Saved before registrarOnlineOkStrikeIfNeeded, which reloads the settings and saves
            // again; reversing the order would lose one of the two sets of changes.
            AjustesManager.guardar(aj);

            // Registrar/actualizar strikes remotos (y limpiar estado local)
            registrarOnlineOkStrikeIfNeeded(tinfo.getIdLicencia());

            // Logs the verified id, expiry, grace days and, when present, the remote state.
            System.out.println(
                    "[LicenseManager] OK ONLINE — id=" + tinfo.getIdLicencia()
                            + " exp=" + tinfo.getExp()
                            + " grace=" + tinfo.getGraceDays()
                            + (estadoRemoto != null ? " estadoRemoto=" + estadoRemoto : "")
            );

            // === Snapshot UI (ONLINE) ===
            LAST_UI_SNAPSHOT = new UiSnapshot(true, tinfo.getIdLicencia(), tinfo.getExp(), null, BeldelorLicensingConfig.nowAR());
            // An online snapshot has no connect-before date.
            return;
        }

        // (2) No pudimos validar online (sin token o error). Ver si hay caché válida offline
        if (onlineErr != null) {
            // Logs the last network or verification error before trying the offline cache.
            System.out.println("[LicenseManager] Último error de red: "
                    + onlineErr.getClass().getSimpleName() + " - " + onlineErr.getMessage());
        }

        // A fresh load picks up anything saved earlier in this call.
        AjustesUsuario aj = AjustesManager.cargar();

        // Hook antifraude: primera validación requerida en este equipo
        int localStrikes = (aj.getLocalStrikes() == null ? 0 : aj.getLocalStrikes());
        // Without a cache, each start with fewer than 3 strikes adds one strike and blocks. For
        // example, strikes 0→1→2→3 over three starts, and the fourth start hits the suspended
        // branch. Strikes added by initTelemetryYStrikes count toward the same 3.
        if (!aj.tieneCacheDeLicencia()) {
            // === Enforcement STRICTO ===
            // Estado 1 → Primera activación sin conexión: NO continuar; mostrar aviso.
            // Estado 2 → localStrikes ≥ 3 sin caché → Suspendida.
            if (localStrikes >= 3) {
                // At 3 or more strikes without a cache, the start is reported and shown as
                // suspended, and the local count is not raised further.
                try {
                    String idLic = (aj.getIdLicencia() == null) ? "" : aj.getIdLicencia();
                    StrikesClient.sumar(cuiIndex, idLic, "strikes>=3_no_cache_block");
                } catch (Throwable ignore) {}
                LicenseDialogs.showSuspendida(aj.getIdLicencia(), null);
                return;
            }
            // Aún no llegó al 3er inicio: primera validación requerida (bloqueante, sin grace)
            try {
                // The local increment sits in the same try as the remote call, so if
                // StrikesClient.sumar throws, the local strike is not saved.
                String idLic = (aj.getIdLicencia() == null) ? "" : aj.getIdLicencia();
                StrikesClient.sumar(cuiIndex, idLic, "primera_validacion_requerida");
                // Incrementamos strikes localmente para reflejar el proceso hacia la 3ª primera vez.
                aj.setLocalStrikes(localStrikes + 1);
                AjustesManager.guardar(aj);
            } catch (Throwable ignore) {}
            LicenseDialogs.showPrimeraValidacionRequerida(null);
            return;
        }

        // Today's date in the configured zone, compared below with the cached expiry and with the
        // grace limit.
        LocalDate hoy = LocalDate.now(BeldelorLicensingConfig.ZONE_ID_AR);
        LocalDate exp = aj.getExp();

        // Con >= 3 strikes → Suspendida (aunque tenga cache).
        if (localStrikes >= 3) {
            // With a cache but 3 or more strikes, the start is blocked before the expiry and grace
            // checks run.
            try {
                StrikesClient.sumar(cuiIndex, aj.getIdLicencia(), "strikes>=3_offline_block");
            } catch (Throwable ignore) {}
            LicenseDialogs.showSuspendida(aj.getIdLicencia(), null);
            return;
        }

        // The cached expiry is also the last valid day, matching the online check.
        if (exp != null && hoy.isAfter(exp)) {
            // Ya venció semánticamente → bloqueo duro (de la licencia)
            bloquearVencidaConStrike(aj.getIdLicencia(), null);
            return;
        }

        // The effective grace is the smaller of the token grace and the cap for the strike count.
        // For example, token grace 7 with 1 strike gives min(7, 5) = 5 days; a null token grace
        // gives 0.
        int tokenGrace = (aj.getGraciaOfflineDias() == null ? 0 : aj.getGraciaOfflineDias());
        int cap = mapGraceByStrikes(localStrikes); // 10/5/1/0
        int effectiveGrace = Math.min(tokenGrace, cap);

        // Camino de 1ª vez / 2ndo inicio con ONLINE OK previo
        LocalDateTime lastOnlineOkAR = aj.getUltimaConexionOnlineAR();
        // A cache without any recorded online success is treated like a first activation: add a
        // strike, save it and block.
        if (lastOnlineOkAR == null) {
            // Aún no existe un lastOnlineOk válido → primera validación requerida.
            try {
                StrikesClient.sumar(cuiIndex, aj.getIdLicencia(), "missing_lastOnlineOk");
            } catch (Throwable ignore) {}
            localStrikes++;
            aj.setLocalStrikes(localStrikes);
            AjustesManager.guardar(aj);

            LicenseDialogs.showPrimeraValidacionRequerida(null);
            return;
        }

        // Si ya existe lastOnlineOk, respetar grace efectivo
        LocalDate base = lastOnlineOkAR.toLocalDate();
        // With a positive grace the limit is the last online date plus the grace; with 0 it is
        // that date itself. For example, last online on day D with grace 5 allows runs through D+5
        // and blocks from D+6.
        LocalDate limite = (effectiveGrace > 0) ? base.plusDays(effectiveGrace) : base;
        // Only a date strictly after the limit blocks, so the limit day itself is still allowed.
        if (hoy.isAfter(limite)) {
            // Vencido por grace → ya habíamos tenido al menos un OK online alguna vez
            try {
                StrikesClient.sumar(cuiIndex, aj.getIdLicencia(), "grace_exceeded_lastOnlineOk");
            } catch (Throwable ignore) {}
            // Each grace overrun adds a strike, which lowers the cap from mapGraceByStrikes on the
            // next start.
            localStrikes++;
            aj.setLocalStrikes(localStrikes);
            AjustesManager.guardar(aj);
            LicenseDialogs.showSuspendida(aj.getIdLicencia(), null);
            return;
        }

        // Logs the offline acceptance together with the values that allowed it.
        System.out.println(
                "[LicenseManager] OK OFFLINE — id=" + aj.getIdLicencia()
                        + " exp=" + aj.getExp()
                        + " effGrace=" + effectiveGrace
                        + " lastOnlineOk=" + lastOnlineOkAR
                        + " limite=" + limite
        );

        // === Snapshot UI (OFFLINE) ===
        LAST_UI_SNAPSHOT = new UiSnapshot(false, aj.getIdLicencia(), aj.getExp(), limite, BeldelorLicensingConfig.nowAR());
    }

    // ===================== Diagnóstico rápido (se mantiene para depurar) =====================
    public static void diagnosticoRapido() {
        // Prints the same lookup and token check as validarLicencia, plus the local settings. It
        // reaches no verdict, adds no strikes and saves nothing.
        String cui = obtenerCuiLocal();
        String cuiIndex = LicensingCryptoUtils.calcularCuiIndex(cui);

        System.out.println("=== BELDELOR — Diagnóstico rápido ===");
        System.out.println("Ahora (AR): " + ZonedDateTime.now(BeldelorLicensingConfig.ZONE_ID_AR).format(FMT_LOG));
        System.out.println();
        System.out.println("CUI local: " + cui);
        System.out.println("CUI_INDEX local: " + cuiIndex + " (40 hex)");
        System.out.println();

        String url = BeldelorLicensingConfig.publicCsvUrl();
        System.out.println("CSV público (URL actual): " + url);
        System.out.println();

        try {
            long t0 = System.currentTimeMillis();
            LicensingCsvClient.PublicRecord rec = LicensingCsvClient.buscarPorCuiIndex(url, cuiIndex);
            // The milliseconds measure only the CSV lookup.
            long ms = System.currentTimeMillis() - t0;
            if (rec == null) {
                System.out.println("No se encontró ninguna fila para ese CUI_INDEX en el CSV (en " + ms + " ms).");
            } else if (rec.token == null || rec.token.isBlank()) {
                System.out.println("Fila encontrada en " + ms + " ms, pero el TOKEN está vacío o nulo.");
            } else {
                // Only the token length is printed, not the token itself.
                System.out.println("Fila encontrada en " + ms + " ms. TOKEN length = " + rec.token.length());
                String estado = extraerEstadoRemoto(rec);
                if (estado != null) {
                    System.out.println("Estado remoto: " + estado);
                }
                // A null result is reported as a failed signature or structure check.
                TokenInfo tinfo = TokenInfo.parseAndVerify(rec.token, BeldelorLicensingConfig.tokenSecret());
                if (tinfo == null) {
                    System.out.println("El token NO pudo validarse (firma/estructura inválida).");
                } else {
                    System.out.println("Token OK:");
                    System.out.println(" idLicencia: " + tinfo.getIdLicencia());
                    System.out.println(" cuiIndex: " + tinfo.getCuiIndex());
                    System.out.println(" exp: " + tinfo.getExp());
                    System.out.println(" graceDays: " + tinfo.getGraceDays());
                    System.out.println(" nonce: " + tinfo.getNonce());
                    System.out.println(" issuedAtUtc: " + tinfo.getIssuedAtUtc());
                }
            }
        } catch (Exception ex) {
            // Catches exceptions from both the lookup and the token verification, and reports them
            // without stopping the local part below.
            System.out.println("FALLO al consultar CSV público: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
        }

        System.out.println();
        System.out.println("Estado local (ajustes.cms):");
        // The local settings are printed even when the remote part failed.
        AjustesUsuario aj = AjustesManager.cargar();
        System.out.println(" idLicencia: " + aj.getIdLicencia());
        System.out.println(" exp: " + aj.getExp());
        System.out.println(" graciaOfflineDias: " + aj.getGraciaOfflineDias());
        System.out.println(" issuedAtUtc: " + aj.getIssuedAtUtc());
        System.out.println(" ultimaConexionOnlineAR: " + aj.getUltimaConexionOnlineAR());
        System.out.println(" estadoLocalCache: " + aj.getEstadoLocalCache());
        System.out.println(" tokenValido: " + aj.getTokenValido());
        System.out.println(" tipoLicencia: " + aj.getTipoLicencia());
        System.out.println(" vpMapaHabilitado: " + aj.isVpMapaHabilitadoSafe());
        System.out.println(" mdReporteHabilitado: " + aj.isMdReporteHabilitadoSafe());
        System.out.println(" mdForenseHabilitado: " + aj.isMdForenseHabilitadoSafe());
        System.out.println(" localStrikes: " + aj.getLocalStrikes());
        System.out.println(" rollbackAnomalyStrikes:" + aj.getRollbackAnomalyStrikes());
        System.out.println("=== FIN DIAGNÓSTICO ===");
    }

    // ===================== Aviso previo al vencimiento (NO bloqueante) =====================
    /**
     * - Evalúa si hoy está 15/10/5/3/1 días antes del vencimiento.
     * - Evita duplicados usando AjustesUsuario.ultimoAvisoFecha/Dias (si los campos existen).
     */
    public static void mostrarAvisosDeVencimientoNoBloqueantes() {
        // Warns only when the days remaining exactly match 15, 10, 5, 3 or 1. For example, 12 days
        // left shows nothing and 10 days left shows the dialog. It never blocks or adds strikes.
        AjustesUsuario aj = AjustesManager.cargar();
        // Without a cached license there is no expiry to warn about.
        if (!aj.tieneCacheDeLicencia()) return;

        LocalDate exp = aj.getExp();
        if (exp == null) return;

        LocalDate hoy = LocalDate.now(BeldelorLicensingConfig.ZONE_ID_AR);
        // DAYS.between gives whole days from today to exp, so it is 0 on the expiry day itself,
        // which is not a warning day.
        long diasRestantesLong = ChronoUnit.DAYS.between(hoy, exp); // negativo si ya venció
        if (diasRestantesLong < 0) return; // ya venció → lo manejan los checks de validación

        // The cast is safe because the value has already been checked non-negative and is compared
        // only with small numbers.
        int diasRestantes = (int) diasRestantesLong;

        // Ventanas de aviso
        int[] avisos = {15, 10, 5, 3, 1};
        boolean esDiaDeAviso = false;
        for (int d : avisos) {
            if (diasRestantes == d) { esDiaDeAviso = true; break; }
        }
        if (!esDiaDeAviso) return;

        // Evitar repetir el mismo aviso dentro del mismo día usando Reflection sobre AjustesUsuario
        // Campos opcionales: ultimoAvisoFecha (LocalDate) y ultimoAvisoDias (Integer)
        LocalDate ultimoAvisoFecha = null;
        Integer   ultimoAvisoDias  = null;
        try {
            // The getters are looked up by name at runtime. If one is absent or returns another
            // type, its value stays null and no duplicate check applies, so the warning shows on
            // every start that day.
            java.lang.reflect.Method getFecha = aj.getClass().getMethod("getUltimoAvisoFecha");
            Object v = getFecha.invoke(aj);
            if (v instanceof LocalDate) ultimoAvisoFecha = (LocalDate) v;
        } catch (Throwable ignore) {}
        try {
            java.lang.reflect.Method getDias = aj.getClass().getMethod("getUltimoAvisoDias");
            Object v = getDias.invoke(aj);
            if (v instanceof Integer) ultimoAvisoDias = (Integer) v;
        } catch (Throwable ignore) {}

        // The warning is skipped only when the same day and the same count were already recorded.
        if (ultimoAvisoFecha != null && ultimoAvisoFecha.equals(hoy)
                && ultimoAvisoDias != null && ultimoAvisoDias == diasRestantes) {
            return; // ya mostrado hoy con la misma granularidad
        }

        String id = (aj.getIdLicencia() == null) ? "" : aj.getIdLicencia();
        // The dialog is shown before anything is recorded; if recording fails, the next start on
        // the same day shows it again.
        LicenseDialogs.showAvisoPrevio(id, diasRestantes, null);

        // Registrar el aviso para no repetir hoy (reflection; no rompe si aún no existen setters)
        boolean guardado = false;
        try {
            // Both setters are resolved before either is invoked, so if one is missing neither
            // field is set. getMethod needs the exact Integer parameter type, and the int is boxed
            // on invoke.
            java.lang.reflect.Method setFecha = aj.getClass().getMethod("setUltimoAvisoFecha", LocalDate.class);
            java.lang.reflect.Method setDias  = aj.getClass().getMethod("setUltimoAvisoDias", Integer.class);
            setFecha.invoke(aj, hoy);
            setDias.invoke(aj, diasRestantes);
            AjustesManager.guardar(aj);
            guardado = true;
        } catch (Throwable ignore) {}
        // The log line says whether the warning was saved to the settings.
        System.out.println("[LicenseManager] Aviso de vencimiento " + diasRestantes + " día(s) antes — "
                + (guardado ? "registrado en ajustes.cms" : "sin persistencia (setters no presentes)"));
    }

    // ===== Helpers privados =====
    /** Mapea strikes locales a "días de grace" máximos (10 / 5 / 1 / 0). */
    private static int mapGraceByStrikes(int strikes) {
        // Negative counts get the same 10-day cap as zero, and any count from 3 up gets 0. These
        // caps feed the min with the token grace in validarLicencia.
        if (strikes <= 0) return 10;      // sin strikes — máximo 10 días
        if (strikes == 1) return 5;       // 1 strike — máximo 5 días
        if (strikes == 2) return 1;       // 2 strikes — máximo 1 día
        return 0;                         // 3 o más strikes: 0 días
    }

    /** Log rápido de cabecera (útil para depurar qué URL está usando el build). */
    private static void diagCabecera(String cui, String cuiIndex) {
        // Printed on every validarLicencia call; it matches the header part of diagnosticoRapido.
        System.out.println("=== BELDELOR — Diagnóstico rápido (nuevo) ===");
        System.out.println("Ahora (AR): " + ZonedDateTime.now(BeldelorLicensingConfig.ZONE_ID_AR).format(FMT_LOG));
        System.out.println();
        System.out.println("CUI local: " + cui);
        System.out.println("CUI_INDEX local: " + cuiIndex + " (40 hex)");
        System.out.println();
        System.out.println("CSV público (URL): " + BeldelorLicensingConfig.publicCsvUrl());
    }

    /**
     * Extrae el estado remoto (ESTADO/STATUS) normalizado a MAYÚSCULAS.
     * Devuelve null si no hay estado explícito.
     */
    private static String extraerEstadoRemoto(LicensingCsvClient.PublicRecord rec) {
        // ESTADO takes precedence over STATUS. The keys are used exactly as written, without the
        // name normalization that buscarValorExtra applies, and a blank value returns null.
        if (rec == null || rec.extra == null || rec.extra.isEmpty()) return null;
        String est = rec.extra.get("ESTADO");
        if (est == null) est = rec.extra.get("STATUS");
        if (est == null) return null;
        est = est.trim().toUpperCase(Locale.ROOT);
        return est.isEmpty() ? null : est;
    }

    /**
     * Returns null only when the column is absent. A present value that is empty or not recognized
     * gives FALSE, so only the listed true words enable a module. For example, "Sí " becomes "sí"
     * and gives TRUE, while "maybe" gives FALSE.
     */
    private static Boolean extraerBooleanoRemoto(LicensingCsvClient.PublicRecord rec, String nombrePrincipal, String... alias) {
        String valor = buscarValorExtra(rec, nombrePrincipal, alias);
        if (valor == null) return null;
        String normalizado = valor.trim().toLowerCase(Locale.ROOT);
        if (normalizado.isEmpty()) return Boolean.FALSE;
        if (normalizado.equals("true") || normalizado.equals("1") || normalizado.equals("si")
                || normalizado.equals("sí") || normalizado.equals("yes") || normalizado.equals("y")
                || normalizado.equals("habilitado") || normalizado.equals("activa") || normalizado.equals("activo")) {
            return Boolean.TRUE;
        }
        if (normalizado.equals("false") || normalizado.equals("0") || normalizado.equals("no")
                || normalizado.equals("n") || normalizado.equals("deshabilitado")
                || normalizado.equals("inactiva") || normalizado.equals("inactivo")) {
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * Unlike the boolean reader, an empty column gives an empty string rather than null, so an
     * empty type is still saved.
     */
    private static String extraerTextoRemoto(LicensingCsvClient.PublicRecord rec, String nombrePrincipal, String... alias) {
        String valor = buscarValorExtra(rec, nombrePrincipal, alias);
        if (valor == null) return null;
        return valor.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Tries the main name, then each alias in order; the first non-null value wins, even when it
     * is blank.
     */
    private static String buscarValorExtra(LicensingCsvClient.PublicRecord rec, String nombrePrincipal, String... alias) {
        if (rec == null || rec.extra == null || rec.extra.isEmpty()) return null;
        String valor = rec.extra.get(normalizarNombreColumna(nombrePrincipal));
        if (valor != null) return valor;
        if (alias != null) {
            for (String nombreAlias : alias) {
                valor = rec.extra.get(normalizarNombreColumna(nombreAlias));
                if (valor != null) return valor;
            }
        }
        return null;
    }

    /**
     * A null name becomes an empty key, and any other name is trimmed and uppercased with
     * Locale.ROOT before the map lookup.
     */
    private static String normalizarNombreColumna(String nombre) {
        return nombre == null ? "" : nombre.trim().toUpperCase(Locale.ROOT);
    }

}
