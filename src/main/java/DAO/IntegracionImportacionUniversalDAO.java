/*
 * Reads and updates the events of one universal import batch in eventos_celda, keyed by
 * idImportacion. Every public method first rejects ids of zero or less with
 * IllegalArgumentException, then opens its own connection and wraps any SQLException in
 * RuntimeException. Declared case numbers can be listed and then overwritten for the whole batch,
 * and event ids can be listed in batch order or grouped by the subscriber number declared in
 * detalle_importacion_universal.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntegracionImportacionUniversalDAO {

    /**
     * Returns the distinct non-blank expediente values of the batch, trimmed, in the ascending SQL
     * order that the LinkedHashSet keeps; a batch with no case gives an empty set.
     */
    public Set<String> listarCausasDeclaradas(long idImportacion) {
        validarId(idImportacion);

        String sql = "SELECT DISTINCT TRIM(COALESCE(expediente, '')) AS causa "
                + "FROM eventos_celda "
                + "WHERE id_importacion = ? AND TRIM(COALESCE(expediente, '')) <> '' "
                + "ORDER BY causa;";

        Set<String> salida = new LinkedHashSet<>();

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idImportacion);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // SQL TRIM strips only spaces while trim() also strips other leading and
                    // trailing control characters, so a value can still turn empty here and is
                    // then skipped.
                    String causa = safe(rs.getString("causa"));
                    if (!causa.isEmpty()) {
                        salida.add(causa);
                    }
                }
            }

            return salida;

        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron consultar las causas del lote universal.", ex);
        }
    }

    /**
     * Overwrites expediente on every event of the batch with the trimmed causaSesion and returns
     * how many rows changed, 0 when the batch has no events. A null causaSesion is stored as an
     * empty string, not SQL NULL.
     */
    public int aplicarCausaSesion(long idImportacion, String causaSesion) {
        validarId(idImportacion);

        String causa = safe(causaSesion);

        String sql = "UPDATE eventos_celda "
                + "SET expediente = ? "
                + "WHERE id_importacion = ?;";

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setString(1, causa);
            ps.setLong(2, idImportacion);
            return ps.executeUpdate();

        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo aplicar la causa de la sesión al lote universal.", ex);
        }
    }

    /**
     * Maps each declared investigated subscriber number to its event ids. Events are joined to
     * their detail row by batch and origin row number, and only rows flagged
     * abonado_investigado_declarado = 1 with a non-blank abonado_fuente take part.
     */
    public Map<String, List<Integer>> agruparEventosPorAbonadoDeclarado(long idImportacion) {
        validarId(idImportacion);

        String sql = "SELECT e.id_evento, d.abonado_fuente "
                + "FROM eventos_celda e "
                + "JOIN detalle_importacion_universal d "
                + "  ON d.id_importacion = e.id_importacion "
                + " AND d.fila_origen = e.fila_origen_importacion "
                + "WHERE e.id_importacion = ? "
                + "  AND d.abonado_investigado_declarado = 1 "
                + "  AND TRIM(COALESCE(d.abonado_fuente, '')) <> '' "
                + "ORDER BY e.orden ASC, e.id_evento ASC;";

        Map<String, List<Integer>> salida = new LinkedHashMap<>();

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idImportacion);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // getInt yields 0 for a NULL id, which the check below discards.
                    int idEvento = rs.getInt("id_evento");
                    String numero = safe(rs.getString("abonado_fuente"));

                    if (idEvento <= 0 || numero.isEmpty()) {
                        continue;
                    }

                    // Numbers are trimmed before use as keys, so " 123" and "123" share one list;
                    // keys keep first-appearance order and each list keeps the orden, id_evento
                    // order of the query.
                    salida.computeIfAbsent(numero, k -> new ArrayList<>()).add(idEvento);
                }
            }

            return salida;

        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron recuperar los abonados declarados del lote universal.", ex);
        }
    }

    /**
     * Lists the batch's event ids in orden then id_evento order, dropping any id of zero or less.
     */
    public List<Integer> listarIdsEventos(long idImportacion) {
        validarId(idImportacion);

        String sql = "SELECT id_evento FROM eventos_celda WHERE id_importacion = ? ORDER BY orden ASC, id_evento ASC;";
        List<Integer> salida = new ArrayList<>();

        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setLong(1, idImportacion);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int id = rs.getInt("id_evento");
                    if (id > 0) {
                        salida.add(id);
                    }
                }
            }

            return salida;

        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron recuperar los eventos del lote universal.", ex);
        }
    }

    private void validarId(long idImportacion) {
        if (idImportacion <= 0) {
            throw new IllegalArgumentException("idImportacion debe ser mayor que cero.");
        }
    }

    /**
     * Turns null into an empty string and trims everything else, so callers can test isEmpty
     * without a null check.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
