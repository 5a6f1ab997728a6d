/*
 * Records forensic traceability for data exports, but only while ServicioModoForense reports an
 * active session with an id. The caller first calls prepararExportacion, which snapshots the
 * dataset count and hash, the active configuration and, for analytic outputs, the integrity data
 * of the analysis; that preparation is then passed to registrarResultado, registrarFallo or, for a
 * batch, registrarResultadosAtomicos. registrarCancelacion runs both steps at once. Without an
 * active session the preparation is inactive and the single-export register methods return null.
 * Both service fields are created once per instance and shared by all its methods.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import Modelo.ConfiguracionForenseSesion;
import Modelo.EstadoExportacionForense;
import Modelo.PreparacionExportacionForense;
import Modelo.RegistroExportacionForense;
import Modelo.ResultadoExportacionForense;
import Modelo.SesionModoForense;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

public class ServicioTrazabilidadExportacionForense {

    /**
     * Local date-time with second precision and no zone, used for the export start time.
     */
    private static final DateTimeFormatter FORMATO_FECHA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ServicioModoForense servicioModoForense = new ServicioModoForense();
    private final ServicioRegistroLoteExportacionForense servicioLote =
        new ServicioRegistroLoteExportacionForense();

    public boolean haySesionForenseActiva() {
        return servicioModoForense.haySesionActiva();
    }

    /**
     * Verifica que el resultado analítico vigente pueda ser exportado en forma íntegra,
     * solo cuando hay una sesión forense activa.
     */
    public void validarContextoAnaliticoVigente(String idAnalisis) {
        // Without a session or session id the check is skipped; otherwise a null id is passed on
        // as an empty string.
        SesionModoForense sesion = servicioModoForense.obtenerSesionActiva();
        if (sesion == null || sesion.getIdSesion() == null) {
            return;
        }
        new ServicioIntegridadResultadoAnaliticoForense().validarExportacion(seguro(idAnalisis));
    }

    public PreparacionExportacionForense prepararExportacion(
        String tipoExportacion,
        String formatoArchivo,
        String origenExportacion,
        File archivoDestino,
        int cantidadRegistrosRecibidos,
        ResultadoValidacionExportacion validacion
    ) {
        // Passes no additional detail, so no analysis id can be extracted for analytic outputs.
        return prepararExportacion(
            tipoExportacion,
            formatoArchivo,
            origenExportacion,
            archivoDestino,
            cantidadRegistrosRecibidos,
            validacion,
            null
        );
    }

    public PreparacionExportacionForense prepararExportacion(
        String tipoExportacion,
        String formatoArchivo,
        String origenExportacion,
        File archivoDestino,
        int cantidadRegistrosRecibidos,
        ResultadoValidacionExportacion validacion,
        String detalleAdicional
    ) {
        // Returns PreparacionExportacionForense.inactiva() when there is no usable session, so
        // callers can hand the result to the register methods without checking first.
        SesionModoForense sesion = servicioModoForense.obtenerSesionActiva();
        if (sesion == null || sesion.getIdSesion() == null) {
            return PreparacionExportacionForense.inactiva();
        }

        ServicioIntegridadResultadoAnaliticoForense.Validacion integridadAnalitica = null;
        // Only analytic outputs are checked against their analysis; the id is read from
        // detalleAdicional and is an empty string when none is found.
        if (esSalidaAnalitica(origenExportacion, tipoExportacion)) {
            String idAnalisis = extraerIdAnalisis(detalleAdicional);
            integridadAnalitica = new ServicioIntegridadResultadoAnaliticoForense().validarExportacion(idAnalisis);
        }

        ConfiguracionForenseSesion configuracion =
                servicioModoForense.obtenerConfiguracionForenseActiva();

        PreparacionExportacionForense preparacion = new PreparacionExportacionForense();
        preparacion.setActiva(true);
        preparacion.setSesion(sesion);
        preparacion.setTipoExportacion(tipoExportacion);
        preparacion.setFormatoArchivo(formatoArchivo);
        preparacion.setOrigenExportacion(origenExportacion);
        preparacion.setFechaHoraInicio(ahora());
        preparacion.setArchivoDestinoSolicitado(archivoDestino);
        // Whether the destination file existed is recorded before the export writes it; a null
        // file counts as not existing.
        preparacion.setArchivoExistiaAntes(archivoDestino != null && archivoDestino.exists());
        // The dataset row count and logical hash are taken here, capturing the dataset as it is
        // before the export runs.
        preparacion.setCantidadRegistrosDataset(contarEventosActuales());
        preparacion.setCantidadRegistrosRecibidos(cantidadRegistrosRecibidos);
        preparacion.setHashDatasetAntes(servicioModoForense.calcularHashLogicoDatasetActual());
        if (configuracion != null) {
            preparacion.setIdConfiguracion(configuracion.getIdConfiguracion());
            preparacion.setHashConfiguracionSha256(configuracion.getHashConfiguracionSha256());
        }

        // Observations start from the validation's own observations, and detalleAdicional is
        // appended on a new line; either part may be empty.
        String observaciones = "";
        if (validacion != null) {
            preparacion.setIdValidacion(validacion.getIdValidacionForense());
            preparacion.setIdOperacionValidacion(validacion.getIdOperacionForense());
            observaciones = seguro(validacion.getDetalleObservaciones());
        }
        observaciones = combinarDetalle(observaciones, detalleAdicional);
        preparacion.setObservacionesIniciales(observaciones);

        if (integridadAnalitica != null) {
            preparacion.setIdAnalisis(integridadAnalitica.getIdAnalisis());
            preparacion.setHashUniversoAnalizado(integridadAnalitica.getHashUniverso());
            preparacion.setCantidadRegistrosUniversoAnalizado(integridadAnalitica.getCantidadRegistros());
            preparacion.setOrigenUniversoAnalizado(integridadAnalitica.getOrigenUniverso());
            preparacion.setHashConfiguracionAnalitica(integridadAnalitica.getHashConfiguracion());
            preparacion.setFuentesOtrasAnalisis(integridadAnalitica.getFuentesOtras());
            // VIGENTE is set only when the integrity check ran and returned a result.
            preparacion.setEstadoIntegridadAnalitica("VIGENTE");
        }
        return preparacion;
    }

    private boolean esSalidaAnalitica(String origen, String tipo) {
        // Matching is case-insensitive through ROOT upper-casing. Any type containing DIRIGIDO is
        // excluded first, so "MAPA_CALOR_DIRIGIDO" is not analytic though it contains MAPA_CALOR,
        // while origin "ANALISIS_RED" with type "CSV" is.
        String o = seguro(origen).toUpperCase(java.util.Locale.ROOT);
        String t = seguro(tipo).toUpperCase(java.util.Locale.ROOT);
        if (t.contains("DIRIGIDO")) {
            return false;
        }
        return o.contains("MODULO_ANALITICO")
                || o.contains("ANALISIS_")
                || t.contains("ANALITIC")
                || t.contains("RED_RELACIONAL")
                || t.contains("RED_IDENTIDADES_TECNICAS")
                || t.contains("MAPA_CALOR");
    }

    private String extraerIdAnalisis(String detalle) {
        // Finds the first key ID_ANALISIS, ANÁLISIS or ANALISIS in any case, followed by = or :
        // and at least 20 hex digits or hyphens; for "id_analisis: " followed by a standard
        // 36-character UUID it returns the UUID. No match, including a shorter value, gives an
        // empty string.
        String d = seguro(detalle);
        java.util.regex.Pattern patron =
                java.util.regex.Pattern.compile(
                    "(?:ID_ANALISIS|ANÁLISIS|ANALISIS)\\s*[=:]\\s*([0-9a-fA-F-]{20,})",
                    java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE
                );
        java.util.regex.Matcher m = patron.matcher(d);
        return m.find() ? m.group(1).trim() : "";
    }

    public RegistroExportacionForense registrarResultado(
        PreparacionExportacionForense preparacion,
        ResultadoExportacionForense resultado
    ) {
        // Null or inactive preparations return null without touching storage. A console line is
        // printed only when a record comes back, with SIN_RESULTADO standing in the log for a null
        // result.
        if (preparacion == null || !preparacion.isActiva()) {
            return null;
        }
        RegistroExportacionForense registro = servicioModoForense.registrarExportacionForense(preparacion, resultado);
        if (registro != null) {
            System.out.println("[ForenseExportacion][REGISTRADA]"
                    + " tipo=" + preparacion.getTipoExportacion()
                    + "; formato=" + preparacion.getFormatoArchivo()
                    + "; resultado=" + (resultado == null ? "SIN_RESULTADO" : resultado.getEstado())
                    + "; id_exportacion=" + registro.getIdExportacion());
        }
        return registro;
    }

    /**
     * Registra en forma atómica los resultados de exportación de un lote.
     *
     * <p>Si ninguna preparación está activa no se registra nada; si el lote mezcla
     * preparaciones activas e inactivas, se rechaza.</p>
     */
    public List<RegistroExportacionForense> registrarResultadosAtomicos(
            List<PreparacionExportacionForense> preparaciones,
            List<ResultadoExportacionForense> resultados) {
        // Null entries count as inactive, so a batch holding one null and one active preparation
        // is rejected as mixed. An all-inactive batch returns an empty list without calling the
        // batch service.
        if (preparaciones == null || resultados == null) {
            throw new IllegalArgumentException("Las preparaciones y resultados del lote son obligatorios.");
        }
        if (preparaciones.size() != resultados.size()) {
            throw new IllegalArgumentException("El lote forense debe tener la misma cantidad de preparaciones y resultados.");
        }
        if (preparaciones.isEmpty()) {
            return Collections.emptyList();
        }
        boolean algunaActiva = false;
        boolean algunaInactiva = false;
        for (PreparacionExportacionForense preparacion : preparaciones) {
            if (preparacion != null && preparacion.isActiva()) {
                algunaActiva = true;
            } else {
                algunaInactiva = true;
            }
        }
        if (!algunaActiva) {
            return Collections.emptyList();
        }
        if (algunaInactiva) {
            throw new IllegalStateException("El lote mezcla preparaciones forenses activas e inactivas.");
        }

        List<RegistroExportacionForense> registrados = servicioLote.registrarAtomico(preparaciones, resultados);
        // Log lines pair each returned record with the preparation at the same index.
        for (int i = 0; i < registrados.size(); i++) {
            RegistroExportacionForense registro = registrados.get(i);
            PreparacionExportacionForense p = preparaciones.get(i);
            if (registro != null && p != null) {
                System.out.println("[ForenseExportacion][REGISTRADA_LOTE]"
                        + " tipo=" + p.getTipoExportacion()
                        + "; formato=" + p.getFormatoArchivo()
                        + "; id_exportacion=" + registro.getIdExportacion());
            }
        }
        return registrados;
    }

    public RegistroExportacionForense registrarCancelacion(
        String tipoExportacion,
        String formatoArchivo,
        String origenExportacion,
        File archivoDestino,
        int cantidadRegistrosRecibidos,
        ResultadoValidacionExportacion validacion,
        String motivo
    ) {
        // The preparation is built without additional detail, so its initial observations, later
        // copied into the result, hold only the validation's observations.
        PreparacionExportacionForense preparacion = prepararExportacion(
            tipoExportacion,
            formatoArchivo,
            origenExportacion,
            archivoDestino,
            cantidadRegistrosRecibidos,
            validacion
        );
        if (!preparacion.isActiva()) {
            return null;
        }

        ResultadoExportacionForense resultado = new ResultadoExportacionForense();
        resultado.setEstado(EstadoExportacionForense.CANCELADA);
        // A null or blank reason is replaced by a fixed operator-cancellation message; any other
        // reason is trimmed.
        resultado.setMensaje(motivo == null || motivo.trim().isEmpty()
            ? "Exportación cancelada por el operador."
            : motivo.trim());
        resultado.setCantidadRegistrosExportados(0);
        resultado.setCantidadRegistrosOmitidos(0);
        resultado.setObservaciones(preparacion.getObservacionesIniciales());
        return registrarResultado(preparacion, resultado);
    }

    public RegistroExportacionForense registrarFallo(
        PreparacionExportacionForense preparacion,
        String mensaje,
        String observaciones
    ) {
        // Message and observations are stored as given, null included, with both record counts set
        // to zero.
        if (preparacion == null || !preparacion.isActiva()) {
            return null;
        }

        ResultadoExportacionForense resultado = new ResultadoExportacionForense();
        resultado.setEstado(EstadoExportacionForense.FALLIDA);
        resultado.setMensaje(mensaje);
        resultado.setCantidadRegistrosExportados(0);
        resultado.setCantidadRegistrosOmitidos(0);
        resultado.setObservaciones(observaciones);
        return registrarResultado(preparacion, resultado);
    }

    /**
     * Counts every row of eventos_celda on a fresh connection; no row gives 0, and an SQLException
     * becomes an unchecked RuntimeException that aborts the preparation.
     */
    private int contarEventosActuales() {
        String sql = "SELECT COUNT(*) AS total FROM eventos_celda;";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt("total") : 0;
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo contar el dataset para preparar la exportación forense.", e);
        }
    }

    /**
     * Joins two trimmed texts with a newline, skipping an empty side: "a" and "b" give "a\nb",
     * while "" and "b" give "b".
     */
    private String combinarDetalle(String base, String adicional) {
        String a = seguro(base);
        String b = seguro(adicional);
        if (a.isEmpty()) {
            return b;
        }
        if (b.isEmpty()) {
            return a;
        }
        return a + "\n" + b;
    }

    /**
     * Null becomes an empty string; other values are trimmed.
     */
    private String seguro(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * LocalDateTime.now() reads the system default time zone, so the stamp is local time.
     */
    private String ahora() {
        return LocalDateTime.now().format(FORMATO_FECHA_HORA);
    }
}
