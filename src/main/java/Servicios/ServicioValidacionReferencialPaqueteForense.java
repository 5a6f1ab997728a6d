/*
 * Cross-checks each analytic export in a forensic package against the analisis_integridad_forense
 * table. Where the analysed universe includes other sources, it also checks those against
 * otras_fuentes. validar opens one SQLite connection, skips exports that esAnalitica rejects, runs
 * validarExportacion on the rest, and throws an IllegalStateException at the first one not marked
 * OK, so a returned list holds only passing exports. Each result map records the exported ids,
 * hashes, count, origin and sources, plus an OK or ERROR verdict and a detail text.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import Modelo.DatosPaqueteForense;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServicioValidacionReferencialPaqueteForense {
    /**
     * Matches any run of digits; it pulls source ids out of free text, so "O:12, O:7" yields 12
     * and 7.
     */
    private static final Pattern NUMERO = Pattern.compile("\\d+");

    public List<LinkedHashMap<String, String>> validar(DatosPaqueteForense datos) {
        if (datos == null || datos.getSesion() == null) {
            throw new IllegalArgumentException("Datos forenses incompletos.");
        }
        List<LinkedHashMap<String, String>> salida = new ArrayList<>();
        // The connection is closed on both the normal path and the early throw; only SQLException
        // is wrapped here, and the integrity IllegalStateException passes through unchanged.
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            for (LinkedHashMap<String, String> ex : datos.getExportaciones()) {
                if (!esAnalitica(ex)) continue;
                LinkedHashMap<String, String> r = validarExportacion(con, ex);
                salida.add(r);
                if (!"OK".equals(r.get("resultado_integridad_referencial")))
                    throw new IllegalStateException("INTEGRIDAD_REFERENCIAL_EXPORTACIONES_ERROR: exportación "
                            + r.get("id_exportacion") + " - " + r.get("detalle"));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No se pudo validar la integridad referencial de las exportaciones.", e);
        }
        return salida;
    }

    private LinkedHashMap<String, String> validarExportacion(Connection con, LinkedHashMap<String, String> ex)
            throws SQLException {
        // Every field is read trimmed, and a missing key reads as an empty string.
        String idEx = v(ex, "id_exportacion"), id = v(ex, "id_analisis"), estadoEx = v(ex, "estado_integridad_analitica");
        String hu = v(ex, "hash_universo_analizado"), hc = v(ex, "hash_configuracion_analitica");
        String origen = v(ex, "origen_universo_analizado");
        // An empty or non-numeric count becomes 0, which then matches only a stored count of 0.
        long cantidad = numero(v(ex, "cantidad_registros_universo_analizado"));
        String fuentes = v(ex, "fuentes_otras_analisis"), error = "";
        // Checks run in a fixed order and only the first failure is kept: the required fields,
        // then the obsolete flag, then the stored row for this id_analisis.
        if (id.isEmpty()) error = "Falta id_analisis.";
        else if (hu.isEmpty()) error = "Falta hash_universo_analizado.";
        else if (hc.isEmpty()) error = "Falta hash_configuracion_analitica.";
        else if (estadoEx.equalsIgnoreCase("ANALISIS_OBSOLETO")) error = "El producto fue marcado ANALISIS_OBSOLETO.";
        else try (PreparedStatement ps = con.prepareStatement("SELECT estado,hash_universo,cantidad_registros,origen_universo,fuentes_otras,hash_configuracion FROM analisis_integridad_forense WHERE id_analisis=?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row, a state other than VIGENTE, or a mismatch in hash, count, origin
                // or configuration hash each gives its own message; text comparisons ignore case
                // and surrounding spaces, and a NULL text column compares as empty.
                if (!rs.next()) error = "El id_analisis no existe en analisis_integridad_forense.";
                else if (!"VIGENTE".equalsIgnoreCase(rs.getString("estado"))) error = "El análisis no está VIGENTE al cierre.";
                else if (!hu.equalsIgnoreCase(s(rs.getString("hash_universo"))))
                    error = "El hash del universo exportado difiere del análisis.";
                else if (cantidad != rs.getLong("cantidad_registros"))
                    error = "La cantidad del universo exportado difiere del análisis.";
                else if (!origen.equalsIgnoreCase(s(rs.getString("origen_universo"))))
                    error = "El origen del universo exportado difiere del análisis.";
                else if (!hc.equalsIgnoreCase(s(rs.getString("hash_configuracion"))))
                    error = "La configuración analítica exportada difiere del análisis.";
            }
        }
        // Source references are checked only when every earlier check passed and the origin
        // mentions OTRA or AMBOS.
        if (error.isEmpty() && requiereOtras(origen)) error = validarFuentesOtras(con, fuentes);
        LinkedHashMap<String, String> r = new LinkedHashMap<>();
        r.put("id_exportacion", idEx); r.put("id_analisis", id); r.put("estado_analisis_exportado", estadoEx);
        r.put("hash_universo_analizado", hu); r.put("cantidad_registros_universo", String.valueOf(cantidad));
        r.put("origen_universo", origen); r.put("fuentes_otras", fuentes); r.put("hash_configuracion_analitica", hc);
        // An empty error string is the only condition for OK, and validar stops on any other
        // value.
        r.put("resultado_integridad_referencial", error.isEmpty() ? "OK" : "ERROR");
        r.put("detalle", error.isEmpty() ? "Análisis, universo, configuración y fuentes verificables." : error);
        return r;
    }

    private String validarFuentesOtras(Connection con, String texto) throws SQLException {
        // "TODAS" stands for every source and is accepted without a lookup.
        if (texto.isEmpty()) return "El universo incluye OTRAS FUENTES pero no identifica sus fuentes.";
        if (texto.equalsIgnoreCase("TODAS")) return "";
        Set<Long> ids = new LinkedHashSet<>();
        Matcher m = NUMERO.matcher(texto);
        while (m.find()) ids.add(Long.valueOf(m.group()));
        if (ids.isEmpty()) return "No se pudieron resolver los identificadores de OTRAS FUENTES.";
        // One prepared statement is reused for every id, and the first id with no row returns an
        // orphan-reference message naming that id.
        try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM otras_fuentes WHERE id_fuente=? LIMIT 1")) {
            for (Long id : ids) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) { if (!rs.next()) return "Referencia huérfana O:" + id + ":*."; }
            }
            return "";
        }
    }

    private boolean esAnalitica(LinkedHashMap<String, String> ex) {
        if (ex == null) return false;
        String origen = v(ex, "origen_exportacion").toUpperCase(Locale.ROOT), tipo = v(ex, "tipo_exportacion").toUpperCase(Locale.ROOT);
        String estado = v(ex, "estado_integridad_analitica");
        // A type containing DIRIGIDO excludes the export before any other signal is looked at.
        if (tipo.contains("DIRIGIDO")) return false;
        // Any single signal makes the export analytic: an analysis id or universe hash, an
        // integrity state that is neither empty nor NO_APLICA, or a keyword in the upper-cased
        // origin or type.
        return !v(ex, "id_analisis").isEmpty() || !v(ex, "hash_universo_analizado").isEmpty()
                || (!estado.isEmpty() && !"NO_APLICA".equalsIgnoreCase(estado))
                || origen.contains("MODULO_ANALITICO") || origen.contains("ANALISIS_")
                || tipo.contains("ANALITIC") || tipo.contains("RED_RELACIONAL")
                || tipo.contains("RED_IDENTIDADES_TECNICAS") || tipo.contains("MAPA_CALOR");
    }
    /**
     * The substring test also matches OTRA inside words such as OTRAS.
     */
    private boolean requiereOtras(String o) { String x = s(o).toUpperCase(); return x.contains("OTRA") || x.contains("AMBOS"); }
    private long numero(String x) { try { return Long.parseLong(s(x)); } catch (Exception e) { return 0L; } }
    /**
     * A null map reads as empty for every key, like a missing key.
     */
    private String v(LinkedHashMap<String, String> m, String k) { return m == null ? "" : s(m.get(k)); }
    private String s(String x) { return x == null ? "" : x.trim(); }
}
