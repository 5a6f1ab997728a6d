/*
 * Creates the final subscriber snapshot for a session and checks that it was stored consistently.
 * crearYVerificarSnapshot asks the DAO to build the snapshot, then reads back subscribers,
 * aliases, event relations and import links. It checks that every row refers to a known subscriber
 * and hashes the four row sets with ServicioIntegridadAbonadosForense. It stores the counts and
 * hash as a summary and rereads that summary to compare hashes. All steps use the connection
 * supplied by the caller, and validation or verification failures are raised as SQLException.
 */
package Servicios;

import DAO.SnapshotAbonadosForenseDAO;

import Modelo.ResumenSnapshotAbonadosForense;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ServicioSnapshotAbonadosForense {

    private final SnapshotAbonadosForenseDAO dao = new SnapshotAbonadosForenseDAO();
    private final ServicioIntegridadAbonadosForense integridad = new ServicioIntegridadAbonadosForense();

    /**
     * The returned object is the summary reread from the database, not the one built here; a
     * missing summary, or a hash that differs when compared ignoring case, raises SQLException.
     */
    public ResumenSnapshotAbonadosForense crearYVerificarSnapshot(Connection con,
                                                                  long idSesion,
                                                                  String fechaHoraSnapshot) throws SQLException {
        dao.crearSnapshot(con, idSesion, fechaHoraSnapshot);
        List<LinkedHashMap<String, String>> abonados = dao.listarAbonados(con, idSesion);
        List<LinkedHashMap<String, String>> aliases = dao.listarAliases(con, idSesion);
        List<LinkedHashMap<String, String>> relaciones = dao.listarRelaciones(con, idSesion);
        List<LinkedHashMap<String, String>> vinculos = dao.listarVinculosImportacion(con, idSesion);
        // Runs before hashing and saving, so a snapshot with dangling references never gets a
        // stored summary.
        validarReferencias(abonados, aliases, relaciones, vinculos);
        String hash = integridad.calcularHash(abonados, aliases, relaciones, vinculos);

        ResumenSnapshotAbonadosForense resumen = new ResumenSnapshotAbonadosForense();
        resumen.setIdSesion(idSesion);
        resumen.setFechaHoraSnapshot(fechaHoraSnapshot);
        resumen.setCantidadAbonados(abonados.size());
        resumen.setCantidadAliases(aliases.size());
        resumen.setCantidadRelaciones(relaciones.size());
        resumen.setCantidadVinculosImportacion(vinculos.size());
        resumen.setHashAbonadosSha256(hash);
        dao.guardarResumen(con, resumen);

        ResumenSnapshotAbonadosForense verificacion = dao.obtenerResumen(con, idSesion);
        if (verificacion == null || !hash.equalsIgnoreCase(verificacion.getHashAbonadosSha256())) {
            throw new SQLException("No se pudo verificar el resumen del snapshot final de abonados.");
        }
        return verificacion;
    }


    /**
     * Subscriber ids must be non-blank after trimming and unique. For example, two rows with
     * id_abonado_original "7" fail, and so does an alias row pointing to "9" when only "3" and "7"
     * exist.
     */
    private void validarReferencias(List<LinkedHashMap<String, String>> abonados,
                                    List<LinkedHashMap<String, String>> aliases,
                                    List<LinkedHashMap<String, String>> relaciones,
                                    List<LinkedHashMap<String, String>> vinculos) throws SQLException {
        Set<String> idsAbonados = new LinkedHashSet<>();
        for (LinkedHashMap<String, String> abonado : abonados) {
            String id = valor(abonado, "id_abonado_original");
            if (id.isEmpty() || !idsAbonados.add(id)) {
                throw new SQLException("El snapshot contiene un abonado sin identificador o un identificador repetido.");
            }
        }
        validarIdsAbonados(idsAbonados, aliases, "id_abonado_original", "alias");
        validarIdsAbonados(idsAbonados, relaciones, "id_abonado_original", "relación evento-abonado");
        validarIdsAbonados(idsAbonados, vinculos, "id_abonado_original", "vínculo importación-abonado");
    }

    /**
     * Rejects blank or unknown ids; tipo only names the kind of row in the error message.
     */
    private void validarIdsAbonados(Set<String> idsAbonados,
                                    List<LinkedHashMap<String, String>> filas,
                                    String campo,
                                    String tipo) throws SQLException {
        for (LinkedHashMap<String, String> fila : filas) {
            String id = valor(fila, campo);
            if (id.isEmpty() || !idsAbonados.contains(id)) {
                throw new SQLException("El snapshot contiene un " + tipo
                        + " asociado con un abonado inexistente: " + id + ".");
            }
        }
    }

    /**
     * A null row or missing column reads as an empty string, which both validators reject as an
     * invalid id.
     */
    private String valor(LinkedHashMap<String, String> fila, String campo) {
        if (fila == null) {
            return "";
        }
        String valor = fila.get(campo);
        return valor == null ? "" : valor.trim();
    }
}
