/*
 * Builds a license summary for the forensic mode from saved user settings and the last UI snapshot
 * kept by LicenseManager, deriving status, offline limit date, grace days and validation origin.
 * Both public checks reload everything through obtenerDatosActuales on every call, and any failure
 * while gathering is rethrown as a RuntimeException.
 */
package Servicios;

import Herramientas.AjustesManager;
import Herramientas.AjustesUsuario;

import License.GeneradorCodigo;
import License.LicenseManager;
import License.LicensingCryptoUtils;
import License.BeldelorLicensingConfig;

import Modelo.DatosLicenciaForense;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ServicioLicenciaForense {

    private static final DateTimeFormatter FORMATO_FECHA_HORA_BD
            = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public DatosLicenciaForense obtenerDatosActuales() {
        DatosLicenciaForense datos = new DatosLicenciaForense();

        try {
            // Missing settings are replaced with defaults so the getters below can still run.
            AjustesUsuario ajustes = AjustesManager.cargar();
            if (ajustes == null) {
                ajustes = new AjustesUsuario();
            }

            String cuiLocal = limpiarMayusculas(ajustes.getCuiLocal16());
            if (cuiLocal.isEmpty()) {
                // If the stored local id is blank, a generated code is used instead. The stored
                // index is only a fallback when both the stored and generated ids are empty.
                cuiLocal = limpiarMayusculas(GeneradorCodigo.obtenerCodigoUnico());
            }

            String cuiIndex = !cuiLocal.isEmpty()
                    ? LicensingCryptoUtils.calcularCuiIndex(cuiLocal)
                    : limpiarMayusculas(ajustes.getCuiIndex());

            // Null or negative values become 0, and the effective grace is the smaller of the
            // configured days and the strike cap. For example, 7 configured days with 1 strike
            // gives min(7, 5) = 5.
            int graciaConfigurada = ajustes.getGraciaOfflineDias() == null ? 0 : Math.max(0, ajustes.getGraciaOfflineDias());
            int strikes = ajustes.getLocalStrikes() == null ? 0 : Math.max(0, ajustes.getLocalStrikes());
            int graciaEfectiva = Math.min(graciaConfigurada, obtenerTopeGraciaPorStrikes(strikes));

            LicenseManager.UiSnapshot snapshot = LicenseManager.getLastUiSnapshot();

            datos.setCuiLocal(cuiLocal);
            datos.setCuiIndex(cuiIndex);
            datos.setIdLicencia(ajustes.getIdLicencia());
            datos.setEstadoLicencia(determinarEstadoLicencia(ajustes));
            datos.setFechaVencimiento(ajustes.getExp() == null ? "" : ajustes.getExp().toString());
            datos.setUltimaConexionOnline(
                    ajustes.getUltimaConexionOnlineAR() == null
                    ? ""
                    : ajustes.getUltimaConexionOnlineAR().format(FORMATO_FECHA_HORA_BD)
            );
            datos.setFechaLimiteOffline(determinarFechaLimiteOffline(ajustes.getUltimaConexionOnlineAR(), graciaEfectiva, snapshot));
            datos.setGraciaOfflineConfiguradaDias(graciaConfigurada);
            datos.setGraciaOfflineEfectivaDias(graciaEfectiva);
            datos.setTipoLicencia(ajustes.getTipoLicencia());
            datos.setModuloForenseHabilitado(ajustes.isMdForenseHabilitadoSafe());
            datos.setModuloReporteHabilitado(ajustes.isMdReporteHabilitadoSafe());
            datos.setOrigenValidacion(determinarOrigenValidacion(snapshot, ajustes));
            datos.setActivacionInicialRegistrada(
                    ajustes.getCodigoActivacion() != null && !ajustes.getCodigoActivacion().isBlank()
            );

            return datos;

        } catch (Exception e) {
            throw new RuntimeException("No se pudieron obtener los datos de licencia para el Modo Forense.", e);
        }
    }

    public boolean estaModuloForenseHabilitado() {
        DatosLicenciaForense datos = obtenerDatosActuales();
        return datos.isModuloForenseHabilitado();
    }

    public void validarModuloForenseHabilitado() {
        DatosLicenciaForense datos = obtenerDatosActuales();
        if (!datos.isModuloForenseHabilitado()) {
            throw new IllegalStateException(
                    "El módulo de Integridad y Trazabilidad no está habilitado para la licencia actual."
            );
        }
    }

    /**
     * Checks run in a fixed order: expiry, valid token, cached state, activation code. Because
     * isAfter is strict, the expiry day itself does not count as VENCIDA.
     */
    private String determinarEstadoLicencia(AjustesUsuario ajustes) {
        LocalDate hoy = LocalDate.now(BeldelorLicensingConfig.ZONE_ID_AR);

        if (ajustes.getExp() != null && hoy.isAfter(ajustes.getExp())) {
            return "VENCIDA";
        }

        if (Boolean.TRUE.equals(ajustes.getTokenValido())) {
            return "ACTIVA";
        }

        if (ajustes.getEstadoLocalCache() != null && !ajustes.getEstadoLocalCache().isBlank()) {
            return ajustes.getEstadoLocalCache().trim().toUpperCase();
        }

        if (ajustes.getCodigoActivacion() != null && !ajustes.getCodigoActivacion().isBlank()) {
            return "ACTIVACION_REGISTRADA";
        }

        return "NO_IDENTIFICADA";
    }

    /**
     * A snapshot, when present, decides the origin outright, even if a local cache also exists.
     */
    private String determinarOrigenValidacion(LicenseManager.UiSnapshot snapshot, AjustesUsuario ajustes) {
        if (snapshot != null) {
            return snapshot.online ? "ONLINE" : "OFFLINE";
        }

        if (ajustes.tieneCacheDeLicencia()) {
            return "CACHE_LOCAL";
        }

        return "NO_DISPONIBLE";
    }

    private String determinarFechaLimiteOffline(
            LocalDateTime ultimaConexionOnline,
            int graciaEfectiva,
            LicenseManager.UiSnapshot snapshot
    ) {
        // An offline snapshot that carries a connect-before date takes precedence over the date
        // computed from the last online connection.
        if (snapshot != null && !snapshot.online && snapshot.conecteseAntes != null) {
            return snapshot.conecteseAntes.toString();
        }

        if (ultimaConexionOnline == null) {
            return "";
        }

        LocalDate base = ultimaConexionOnline.toLocalDate();
        // The limit is the last online day plus the effective grace, so 5 days of grace gives that
        // day plus 5; zero grace gives the same day.
        LocalDate limite = graciaEfectiva > 0 ? base.plusDays(graciaEfectiva) : base;
        return limite.toString();
    }

    /**
     * Caps grace by strike count: 0 or fewer gives 10 days, 1 gives 5, 2 gives 1, and 3 or more
     * gives 0.
     */
    private int obtenerTopeGraciaPorStrikes(int strikes) {
        if (strikes <= 0) {
            return 10;
        }
        if (strikes == 1) {
            return 5;
        }
        if (strikes == 2) {
            return 1;
        }
        return 0;
    }

    /**
     * Null becomes an empty string, so callers can test with isEmpty without a null check.
     */
    private String limpiarMayusculas(String valor) {
        return valor == null ? "" : valor.trim().toUpperCase();
    }
}
