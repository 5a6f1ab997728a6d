/*
 * Applies a literal find-and-replace to one mapped column of eventos_celda, limited by the chosen
 * scope. reemplazar checks its inputs, then pages through rows by ascending id_evento in blocks of
 * 500. A LIKE on a lowercased copy of the column picks the candidates, and a quoted Java pattern
 * counts and replaces the real matches. Each block's updates go out as one JDBC batch on a single
 * connection, with one commit at the end; interruption, SQL errors and runtime errors roll back.
 * The result holds the number of changed rows, the number of replacements and, if asked, the
 * changed ids in update order.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import Modelo.ModeloTablaEventosBeldelorPaginado;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Motor diferido para "Buscar y reemplazar" contra SQLite.
 *
 * <p>No reemplaza sobre la lista en memoria. Modifica únicamente la columna autorizada en
 * {@code eventos_celda} dentro del alcance vigente, completa con comodines externos y conserva
 * todos los cambios en una única transacción. En el alcance por abonado filtra por las filas
 * relacionadas de {@code evento_abonado}. Procesa en bloques y prepara el {@code UPDATE} una sola
 * vez para evitar mantener toda la Base de Datos en memoria ni recompilar el SQL por cada evento.
 * La búsqueda no distingue mayúsculas de minúsculas, incluidas las vocales acentuadas, la Ü y la Ñ.</p>
 */
public final class ServicioBuscarReemplazarSQLite {

    /**
     * A block shorter than this size ends the paging.
     */
    private static final int TAMANO_LOTE = 500;

    public ResultadoReemplazo reemplazar(ModeloTablaEventosBeldelorPaginado.Alcance alcance,
                                         long idAbonado,
                                         int columna,
                                         String textoBuscar,
                                         String textoReemplazar,
                                         boolean conservarIdsModificados) {
        // A null scope is treated as GENERAL.
        ModeloTablaEventosBeldelorPaginado.Alcance alcanceSeguro = alcance == null
                ? ModeloTablaEventosBeldelorPaginado.Alcance.GENERAL : alcance;
        if (alcanceSeguro == ModeloTablaEventosBeldelorPaginado.Alcance.ABONADO && idAbonado <= 0) {
            throw new IllegalArgumentException("El alcance por abonado requiere un id válido.");
        }

        String buscar = textoBuscar == null ? "" : textoBuscar;
        // Whitespace-only text is refused, but only the LIKE filter uses the trimmed text; the
        // Java pattern keeps the spaces, so " ab" only changes rows that contain " ab".
        if (buscar.trim().isEmpty()) {
            throw new IllegalArgumentException("El texto buscado no puede estar vacío.");
        }
        String reemplazar = textoReemplazar == null ? "" : textoReemplazar;
        // An unmapped column fails here, before any connection is opened.
        String columnaDb = columnaDb(columna);

        // Pattern.quote makes the text literal, so "a.b" matches only "a.b"; UNICODE_CASE extends
        // case folding beyond ASCII.
        Pattern patron = Pattern.compile(
                Pattern.quote(buscar),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

        String condicionAlcance = condicionAlcance(alcanceSeguro);
        // SQLite's built-in LOWER folds only ASCII letters, so the accented capitals and Ñ are
        // lowered by REPLACE first.
        String normalizada = minusculasSql("e." + columnaDb);
        // Keyset paging: each query asks for ids after the last one seen. Placeholders, in order:
        // subscriber id (ABONADO scope only), LIKE pattern, last id, limit.
        String sqlSelect = "SELECT e.id_evento, CAST(e." + columnaDb + " AS TEXT) AS valor "
                + "FROM eventos_celda e "
                + "WHERE " + condicionAlcance
                + " AND " + normalizada + " LIKE ? "
                + "AND e.id_evento > ? "
                + "ORDER BY e.id_evento ASC LIMIT ?;";

        // The column name comes only from columnaDb's fixed list; the new value and the id are
        // bound.
        String sqlUpdate = "UPDATE eventos_celda SET " + columnaDb + " = ? WHERE id_evento = ?;";

        long eventosModificados = 0L;
        long reemplazosRealizados = 0L;
        // LinkedHashSet keeps update order; the empty set is immutable, which is why each add is
        // guarded by the same flag.
        Set<Integer> ids = conservarIdsModificados ? new LinkedHashSet<>() : Collections.emptySet();

        Connection con = null;
        try {
            con = ConexionSQLite.obtenerConexion();
            // Autocommit is off so all blocks form one transaction.
            con.setAutoCommit(false);
            try (Statement st = con.createStatement()) {
                // Waits up to 5000 ms for a database lock instead of failing at once.
                st.execute("PRAGMA busy_timeout = 5000;");
            }

            try (PreparedStatement psSelect = con.prepareStatement(sqlSelect);
                 PreparedStatement psUpdate = con.prepareStatement(sqlUpdate)) {

                int ultimoId = 0;
                boolean continuar = true;
                while (continuar) {
                    verificarInterrupcion();
                    int p = 1;
                    if (alcanceSeguro == ModeloTablaEventosBeldelorPaginado.Alcance.ABONADO) {
                        psSelect.setLong(p++, idAbonado);
                    }
                    // For example "ÁRBOL" becomes "%árbol%", matching the lowercased column text.
                    psSelect.setString(p++, "%" + buscar.trim().toLowerCase(Locale.ROOT) + "%");
                    psSelect.setInt(p++, ultimoId);
                    psSelect.setInt(p, TAMANO_LOTE);

                    List<Candidato> candidatos = new ArrayList<>(TAMANO_LOTE);
                    try (ResultSet rs = psSelect.executeQuery()) {
                        while (rs.next()) {
                            int idEvento = rs.getInt("id_evento");
                            String actual = rs.getString("valor");
                            if (idEvento > 0) {
                                candidatos.add(new Candidato(idEvento, actual));
                                // The last id advances even for rows that end up unchanged, so the
                                // next block starts after this one.
                                ultimoId = Math.max(ultimoId, idEvento);
                            }
                        }
                    }

                    if (candidatos.isEmpty()) {
                        break;
                    }

                    int pendientes = 0;
                    for (Candidato candidato : candidatos) {
                        verificarInterrupcion();
                        String actual = candidato.valor;
                        if (actual == null) {
                            continue;
                        }
                        // Matches are counted first because LIKE can pick rows the pattern does
                        // not match, such as those that differ only in surrounding spaces; such
                        // rows are not updated.
                        Matcher contador = patron.matcher(actual);
                        int coincidencias = 0;
                        while (contador.find()) {
                            coincidencias++;
                        }
                        if (coincidencias <= 0) {
                            continue;
                        }

                        // quoteReplacement keeps "$" and "\" literal, so a replacement of "$1" is
                        // written as "$1".
                        String nuevo = patron.matcher(actual)
                                .replaceAll(Matcher.quoteReplacement(reemplazar));
                        psUpdate.setString(1, nuevo);
                        psUpdate.setInt(2, candidato.idEvento);
                        psUpdate.addBatch();
                        pendientes++;
                        eventosModificados++;
                        reemplazosRealizados += coincidencias;
                        if (conservarIdsModificados) {
                            ids.add(candidato.idEvento);
                        }
                    }

                    if (pendientes > 0) {
                        // The block's updates run now but stay uncommitted until the final commit.
                        psUpdate.executeBatch();
                        psUpdate.clearBatch();
                    }

                    // A full block may have more rows after it: 500 rows trigger another query,
                    // 499 stop. If exactly 500 rows match in all, the next query comes back empty
                    // and the loop breaks.
                    continuar = candidatos.size() >= TAMANO_LOTE;
                }
            }

            // A cancellation that arrives after the last block still rolls everything back.
            verificarInterrupcion();
            con.commit();
            return new ResultadoReemplazo(eventosModificados, reemplazosRealizados, ids);
        } catch (CancellationException ex) {
            rollbackSeguro(con);
            throw ex;
        } catch (SQLException ex) {
            rollbackSeguro(con);
            throw new IllegalStateException("No se pudo completar Buscar y reemplazar en la Base de Datos.", ex);
        } catch (RuntimeException ex) {
            rollbackSeguro(con);
            throw ex;
        } finally {
            // The connection is set back to autocommit before it is closed.
            if (con != null) {
                try {
                    con.setAutoCommit(true);
                } catch (Exception ignored) {
                    // Un fallo al restablecer el modo no debe impedir el cierre de la conexión.
                }
                try {
                    con.close();
                } catch (Exception ignored) {
                    // El error funcional, si existe, es más importante.
                }
            }
        }
    }

    /**
     * isInterrupted does not clear the flag, so the caller still sees the interruption.
     */
    private void verificarInterrupcion() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Buscar y reemplazar fue cancelado antes de confirmar cambios.");
        }
    }

    /**
     * Rows are copied out so the ResultSet is closed before updates run on the same connection.
     */
    private static final class Candidato {
        private final int idEvento;
        private final String valor;

        private Candidato(int idEvento, String valor) {
            this.idEvento = idEvento;
            this.valor = valor;
        }
    }

    /**
     * Rollback errors are swallowed so the exception already caught is the one that reaches the
     * caller.
     */
    private void rollbackSeguro(Connection con) {
        if (con == null) {
            return;
        }
        try {
            con.rollback();
        } catch (Exception ignored) {
            // Se prioriza el error funcional ya capturado.
        }
    }

    /**
     * Only ABONADO adds a placeholder; GENERAL and any other value apply no filter.
     */
    private String condicionAlcance(ModeloTablaEventosBeldelorPaginado.Alcance alcance) {
        switch (alcance) {
            case SIN_ASIGNAR:
                return "NOT EXISTS (SELECT 1 FROM evento_abonado ea WHERE ea.id_evento = e.id_evento)";
            case ABONADO:
                return "EXISTS (SELECT 1 FROM evento_abonado ea WHERE ea.id_evento = e.id_evento AND ea.id_abonado = ?)";
            case GENERAL:
            default:
                return "1=1";
        }
    }

    /**
     * Maps table column indexes to database columns; 0, 11, 12 and anything above 16 are refused.
     */
    private String columnaDb(int columna) {
        switch (columna) {
            case 1: return "id_celda";
            case 2: return "calle";
            case 3: return "nro";
            case 4: return "localidad";
            case 5: return "provincia";
            case 6: return "latitud";
            case 7: return "longitud";
            case 8: return "azimut";
            case 9: return "radio_cobertura";
            case 10: return "apertura";
            case 13: return "origen";
            case 14: return "destino";
            case 15: return "inicio";
            case 16: return "fin";
            default: throw new IllegalArgumentException("La columna seleccionada no admite Buscar y reemplazar.");
        }
    }

    /**
     * For "e.calle" this builds seven nested REPLACE calls around COALESCE(CAST(e.calle AS TEXT),
     * ''), with Á innermost and Ñ outermost, all wrapped in LOWER.
     */
    private String minusculasSql(String expresion) {
        String x = "COALESCE(CAST(" + expresion + " AS TEXT), '')";
        String[][] reemplazos = new String[][]{
                {"Á", "á"}, {"É", "é"}, {"Í", "í"}, {"Ó", "ó"}, {"Ú", "ú"}, {"Ü", "ü"}, {"Ñ", "ñ"}
        };
        for (String[] r : reemplazos) {
            x = "REPLACE(" + x + ", '" + r[0] + "', '" + r[1] + "')";
        }
        return "LOWER(" + x + ")";
    }

    /**
     * Negative counts are clamped to zero, and the ids are copied without nulls or non-positive
     * values.
     */
    public static final class ResultadoReemplazo {
        private final long eventosModificados;
        private final long cantidadReemplazos;
        private final Set<Integer> idsEventosModificados;

        private ResultadoReemplazo(long eventosModificados,
                                   long cantidadReemplazos,
                                   Set<Integer> idsEventosModificados) {
            this.eventosModificados = Math.max(0L, eventosModificados);
            this.cantidadReemplazos = Math.max(0L, cantidadReemplazos);
            this.idsEventosModificados = new LinkedHashSet<>();
            if (idsEventosModificados != null) {
                for (Integer id : idsEventosModificados) {
                    if (id != null && id > 0) {
                        this.idsEventosModificados.add(id);
                    }
                }
            }
        }

        public long getEventosModificados() { return eventosModificados; }
        public long getCantidadReemplazos() { return cantidadReemplazos; }
        /**
         * Each call returns a fresh read-only copy, so callers cannot change the stored ids.
         */
        public Set<Integer> getIdsEventosModificados() {
            return Collections.unmodifiableSet(new LinkedHashSet<>(idsEventosModificados));
        }
    }
}
