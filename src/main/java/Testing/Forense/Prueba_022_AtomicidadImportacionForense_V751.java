/*
 * Checks that the import atomicity service returns a SQLite database to its exact pre-import state
 * when an import fails at five depths, and that a successful import survives confirmation. Each
 * scenario gets its own directory as user.home and seeds one event and one subscriber. It
 * snapshots count, logical hash and auxiliary counts, then calls iniciar and writes partial data.
 * It then calls revertirYVerificar and finalizarFallo and compares with the snapshot. The normal
 * case runs iniciar, prepararSelloFinal, audit linking, a COMPLETADA update and confirmar. Every
 * check goes through exigir, which bumps the shared counter main requires.
 */
package Testing.Forense;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Modelo.FuenteForense;
import Modelo.PreparacionImportacionForense;

import Servicios.ServicioAtomicidadImportacionForense;
import Servicios.ServicioModoForense;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public final class Prueba_022_AtomicidadImportacionForense_V751 {
    /**
     * Counts every exigir call, passed or not. A full run reaches 43: five failure stages with
     * seven checks each, one extra in AUDITORIA, and seven in the normal case.
     */
    private static int pruebas;

    private Prueba_022_AtomicidadImportacionForense_V751() { }

    public static void main(String[] args) throws Exception {
        // Saved before anything changes so the finally block can put back both user.home and the
        // historical-consultation flag.
        String homeOriginal = System.getProperty("user.home");
        boolean queryOnlyOriginal = ConexionSQLite.isModoConsultaHistoricaForense();
        Path raiz = Files.createTempDirectory("beldelor-15cyq-");
        try {
            // The historical-consultation flag stays off for every scenario; its saved value is
            // reinstated in finally.
            ConexionSQLite.establecerModoConsultaHistoricaForense(false);
            ejecutarEscenario(raiz.resolve("01_antes_eventos"), Etapa.ANTES_EVENTOS);
            ejecutarEscenario(raiz.resolve("02_parcial_eventos"), Etapa.EVENTOS_PARCIALES);
            ejecutarEscenario(raiz.resolve("03_procedencia"), Etapa.PROCEDENCIA);
            ejecutarEscenario(raiz.resolve("04_asociacion"), Etapa.ASOCIACION);
            ejecutarEscenario(raiz.resolve("05_auditoria"), Etapa.AUDITORIA);
            ejecutarCasoNormal(raiz.resolve("06_normal"));
            // A failing exigir already throws, so this only catches a run in which scenarios were
            // skipped; a full run gives 43, above the threshold of 30.
            exigir(pruebas >= 30, "No se ejecutó el conjunto completo de verificaciones.");
            System.out.println("OK 15CY-Q - " + pruebas + " verificaciones.");
        } finally {
            // Runs even when a check throws, before the flag and user.home are put back.
            ServicioAtomicidadImportacionForense.abandonar(null);
            ConexionSQLite.establecerModoConsultaHistoricaForense(queryOnlyOriginal);
            // System.setProperty rejects a null value with NullPointerException, hence the guard.
            if (homeOriginal != null) System.setProperty("user.home", homeOriginal);
        }
    }

    /**
     * Runs one failure scenario: seeds a baseline, snapshots it, opens the atomic import, writes
     * what an import interrupted at the given stage would have written, and reverts. It then
     * demands that the dataset count, the logical hash, the counts of importaciones, abonados,
     * abonado_aliases and auditoria_operaciones, and the base subscriber's alias all match the
     * snapshot.
     */
    private static void ejecutarEscenario(Path home, Etapa etapa) throws Exception {
        prepararBase(home);
        // This event exists before iniciar, so it belongs to the baseline and revert must keep it;
        // in the normal case it makes the baseline count 1 and the confirmed count 2.
        insertarEvento(1, null, null);
        // In a freshly initialized database this is the first subscriber row, which
        // mutarAbonadoBase and leerEstadoAuxiliar rely on by addressing id_abonado=1.
        insertarAbonadoBase();
        ServicioModoForense modo = new ServicioModoForense();
        int cantidadAntes = modo.obtenerCantidadRegistrosDatasetActual();
        String hashAntes = modo.calcularHashLogicoDatasetActual();
        // Taken before iniciar, so every row written in the switch below counts as residue if it
        // survives the revert.
        EstadoAuxiliar auxAntes = leerEstadoAuxiliar();

        PreparacionImportacionForense prep = nuevaPreparacion(home, cantidadAntes, hashAntes);
        ServicioAtomicidadImportacionForense.iniciar(prep);

        switch (etapa) {
            // Nothing is written: reverting an import that wrote nothing must leave the baseline
            // untouched.
            case ANTES_EVENTOS -> { }
            // These events carry no id_importacion, so they are tied to no import row and still
            // have to disappear.
            case EVENTOS_PARCIALES -> {
                insertarEvento(2, null, null);
                insertarEvento(3, null, null);
            }
            // An import row still in IMPORTANDO, with two events pointing to it and to source rows
            // 1 and 2.
            case PROCEDENCIA -> {
                long impProv = insertarImportacion("IMPORTANDO");
                insertarEvento(2, impProv, 1);
                insertarEvento(3, impProv, 2);
            }
            // Besides a COMPLETADA import and its event, this stage changes pre-existing data: the
            // base subscriber is overwritten and gains an alias. Revert must therefore undo an
            // update, not only delete rows. A new subscriber with an alias and both link rows are
            // added too.
            case ASOCIACION -> {
                long impAsoc = insertarImportacion("COMPLETADA");
                long eventoAsoc = insertarEvento(2, impAsoc, 1);
                mutarAbonadoBase();
                long nuevoAbonado = insertarAbonadoNuevo();
                insertarAlias(nuevoAbonado, "5491100000001");
                insertarRelacion(eventoAsoc, nuevoAbonado, impAsoc);
                insertarImportacionAbonado(impAsoc, nuevoAbonado);
            }
            // Same writes as ASOCIACION, then the final-seal preparation and an intermediate audit
            // row, so revert also has to drop audit rows written during the import.
            case AUDITORIA -> {
                long impAud = insertarImportacion("COMPLETADA");
                long eventoAud = insertarEvento(2, impAud, 1);
                mutarAbonadoBase();
                long abonadoAud = insertarAbonadoNuevo();
                insertarAlias(abonadoAud, "5491100000002");
                insertarRelacion(eventoAud, abonadoAud, impAud);
                insertarImportacionAbonado(impAud, abonadoAud);

                // Simula la fase intermedia real: todo queda vinculado, pero la ficha mantiene
                // un estado no terminal mientras se insertan las auditorías intermedias.
                ServicioAtomicidadImportacionForense.prepararSelloFinal(prep, impAud);
                // The import row was inserted as COMPLETADA, so reading IMPORTANDO here shows
                // prepararSelloFinal rewrote its state.
                exigir("IMPORTANDO".equals(leerEstadoImportacion(impAud)),
                        "AUDITORIA: estado intermedio antes del sello final");
                insertarAuditoriaIntermedia();
            }
            // All five Etapa constants have cases, so this only fires if a constant is added
            // without one.
            default -> throw new IllegalStateException("Etapa no soportada: " + etapa);
        }

        // Revert comes first and finalizarFallo only afterwards; every check below runs after
        // both.
        ServicioAtomicidadImportacionForense.revertirYVerificar(prep,
                "Fallo inducido: " + etapa.name());
        ServicioAtomicidadImportacionForense.finalizarFallo(prep);

        exigir(modo.obtenerCantidadRegistrosDatasetActual() == cantidadAntes,
                etapa + ": cantidad dataset restaurada");
        // Compared ignoring case, so only the hash's characters have to match.
        exigir(modo.calcularHashLogicoDatasetActual().equalsIgnoreCase(hashAntes),
                etapa + ": hash dataset restaurado");
        EstadoAuxiliar auxDespues = leerEstadoAuxiliar();
        exigir(auxDespues.importaciones == auxAntes.importaciones,
                etapa + ": sin importaciones parciales");
        exigir(auxDespues.abonados == auxAntes.abonados,
                etapa + ": sin abonados residuales");
        exigir(auxDespues.aliases == auxAntes.aliases,
                etapa + ": sin aliases residuales");
        exigir(auxDespues.auditorias == auxAntes.auditorias,
                etapa + ": sin auditorías internas residuales");
        // Only ASOCIACION and AUDITORIA change this alias to MUTADO. For them this proves the
        // update was undone; for the other stages it confirms the baseline row survived.
        exigir("BASE".equals(auxDespues.aliasBase),
                etapa + ": abonado preexistente restaurado");
    }

    /**
     * Runs the success path: one imported event is committed and its intermediate audit is linked
     * to the forensic seal. After confirmar the dataset holds two records, the baseline plus the
     * import, and the import row and its linked event remain.
     */
    private static void ejecutarCasoNormal(Path home) throws Exception {
        prepararBase(home);
        insertarEvento(1, null, null);
        insertarAbonadoBase();
        ServicioModoForense modo = new ServicioModoForense();
        PreparacionImportacionForense prep = nuevaPreparacion(home,
                modo.obtenerCantidadRegistrosDatasetActual(), modo.calcularHashLogicoDatasetActual());
        ServicioAtomicidadImportacionForense.iniciar(prep);
        // Inserted as COMPLETADA, but prepararSelloFinal moves it to IMPORTANDO, as the next check
        // demands, until actualizarEstadoImportacion sets it back.
        long imp = insertarImportacion("COMPLETADA");
        insertarEvento(2, imp, 1);
        ServicioAtomicidadImportacionForense.prepararSelloFinal(prep, imp);
        exigir("IMPORTANDO".equals(leerEstadoImportacion(imp)),
                "normal: lote pendiente antes del sello final");
        // Written after prepararSelloFinal and before linking, while the import is still pending.
        insertarAuditoriaIntermedia();
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // With auto-commit off, the link is written only by the explicit commit. The values
            // 77, 88 and the hash string are exactly what auditoriaIntermediaVinculada expects to
            // read back.
            con.setAutoCommit(false);
            ServicioAtomicidadImportacionForense.vincularAuditoriasIntermediasAlSello(
                    con, prep, 77L, 88L, "HASH-PRUEBA-15CYQ");
            con.commit();
        }
        exigir(auditoriaIntermediaVinculada(),
                "normal: auditoría intermedia vinculada al sello forense");
        // Sets the state to COMPLETADA before confirmar; throws unless exactly one import row is
        // updated.
        actualizarEstadoImportacion(imp, "COMPLETADA");
        // The 1 passed here is the count getCantidadRegistrosConfirmados must return afterwards.
        ServicioAtomicidadImportacionForense.confirmar(prep, 1);
        exigir(prep.isAtomicidadConfirmada(), "normal: preparación confirmada");
        exigir(prep.getCantidadRegistrosConfirmados() == 1, "normal: cantidad confirmada");
        exigir(modo.obtenerCantidadRegistrosDatasetActual() == 2,
                "normal: el lote confirmado permanece");
        exigir(contar("importaciones") == 1, "normal: importación confirmada permanece");
        // Only the imported event has id_importacion, so exactly one row shows its procedence link
        // stayed.
        exigir(contar("eventos_celda", "id_importacion IS NOT NULL") == 1,
                "normal: procedencia vinculada permanece");
    }

    /**
     * Builds the preparation passed to every service call. It writes a small source file under
     * home and records its name and absolute path as the main source. It marks the preparation
     * active with general atomicity and stores the pre-import count and hash.
     */
    private static PreparacionImportacionForense nuevaPreparacion(Path home, int cantidadAntes,
            String hashAntes) throws Exception {
        Path fuente = home.resolve("fuente-prueba.txt");
        // Repeating this is harmless, since createDirectories does not fail when the directories
        // already exist.
        Files.createDirectories(home);
        Files.writeString(fuente, "15CY-Q");
        FuenteForense f = new FuenteForense();
        f.setNombreFuente(fuente.getFileName().toString());
        f.setRutaOriginal(fuente.toFile().getAbsolutePath());

        PreparacionImportacionForense prep = new PreparacionImportacionForense();
        prep.setActiva(true);
        prep.setFuentePrincipal(f);
        prep.setCantidadRegistrosAntes(cantidadAntes);
        prep.setHashDatasetAntes(hashAntes);
        prep.setAtomicidadGeneral(true);
        return prep;
    }

    /**
     * Creates the scenario directory and points user.home at it before the ConexionSQLite and
     * InicializadorBaseDatos calls, so those calls run with that directory as user.home.
     */
    private static void prepararBase(Path home) throws Exception {
        Files.createDirectories(home);
        System.setProperty("user.home", home.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
    }

    /**
     * Inserts one event whose origin and destination are A and B followed by orden, e.g. orden 2
     * gives A2 and B2. A null import id or source row is stored as SQL NULL. Returns the new row
     * id.
     */
    private static long insertarEvento(int orden, Long idImportacion, Integer filaOrigen)
            throws Exception {
        String sql = "INSERT INTO eventos_celda (orden, origen, destino, inicio, modo_operacion, "
                + "fecha_carga, id_importacion, fila_origen_importacion) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, orden);
            ps.setString(2, "A" + orden);
            ps.setString(3, "B" + orden);
            ps.setString(4, "2026-10-08 20:00:00");
            ps.setString(5, "LLAMADA");
            ps.setString(6, "2026-10-08 20:00:00");
            if (idImportacion == null) ps.setNull(7, java.sql.Types.BIGINT);
            else ps.setLong(7, idImportacion);
            if (filaOrigen == null) ps.setNull(8, java.sql.Types.INTEGER);
            else ps.setInt(8, filaOrigen);
            ps.executeUpdate();
            // SQLite's last_insert_rowid() is per connection, so it is read on the connection that
            // did the insert.
            return ultimoId(con);
        }
    }

    /**
     * Inserts an import row with the given state and a fixed detail marker, returning its id from
     * the same connection.
     */
    private static long insertarImportacion(String estado) throws Exception {
        String sql = "INSERT INTO importaciones (fecha_importacion,tipo_fuente,nombre_archivo,"
                + "cantidad_registros,estado,detalle) VALUES "
                + "('2026-10-08 20:00:00','TEST_15CYQ','prueba.txt',2,?,?);";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, estado);
            ps.setString(2, "fallo_inducido=SI");
            ps.executeUpdate();
            return ultimoId(con);
        }
    }

    private static void insertarAbonadoBase() throws Exception {
        String sql = "INSERT INTO abonados (numero_mostrado,clave_normalizada,alias,observaciones,"
                + "fuente_alta,fecha_alta,color_mapa,conservar_sin_eventos,activo) VALUES "
                + "('5491100000000','5491100000000','BASE','OBS','TEST','2026-10-08 20:00:00',"
                + "'#112233',1,1);";
        ejecutar(sql);
    }

    /**
     * Overwrites alias, observaciones, color and conservar_sin_eventos of subscriber 1 and gives
     * it a second alias, so revert has an update to undo besides inserts.
     */
    private static void mutarAbonadoBase() throws Exception {
        ejecutar("UPDATE abonados SET alias='MUTADO', observaciones='CAMBIO', "
                + "color_mapa='#FFFFFF', conservar_sin_eventos=0 WHERE id_abonado=1;");
        insertarAlias(1L, "5491199999999");
    }

    /**
     * Leaves color_mapa and conservar_sin_eventos out, so they take whatever the schema gives
     * them.
     */
    private static long insertarAbonadoNuevo() throws Exception {
        String sql = "INSERT INTO abonados (numero_mostrado,clave_normalizada,alias,observaciones,"
                + "fuente_alta,fecha_alta,activo) VALUES "
                + "('5491100000001','5491100000001','NUEVO','','TEST','2026-10-08 20:00:00',1);";
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement()) {
            st.executeUpdate(sql);
            return ultimoId(con);
        }
    }

    private static void insertarAlias(long idAbonado, String numero) throws Exception {
        // INSERT OR IGNORE turns a duplicate that hits a uniqueness constraint into a silent
        // no-op, so the alias count then doesn't grow. The number is stored as both the original
        // and the normalized key.
        String sql = "INSERT OR IGNORE INTO abonado_aliases (id_abonado,numero_original,"
                + "clave_normalizada,fuente,fecha_alta) VALUES (?, ?, ?, 'TEST', '2026-10-08 20:00:00');";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonado);
            ps.setString(2, numero);
            ps.setString(3, numero);
            ps.executeUpdate();
        }
    }

    private static void insertarRelacion(long idEvento, long idAbonado, long idImportacion)
            throws Exception {
        String sql = "INSERT INTO evento_abonado (id_evento,id_abonado,origen_asignacion,"
                + "id_importacion,fecha_asignacion) VALUES (?,?,'MANUAL',?,'2026-10-08 20:00:00');";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idEvento);
            ps.setLong(2, idAbonado);
            ps.setLong(3, idImportacion);
            ps.executeUpdate();
        }
    }

    private static void insertarImportacionAbonado(long idImportacion, long idAbonado)
            throws Exception {
        String sql = "INSERT INTO importacion_abonado (id_importacion,id_abonado,origen_vinculo,"
                + "numero_declarado,clave_normalizada,fecha_vinculacion) VALUES "
                + "(?,?,'MANUAL','5491100000001','5491100000001','2026-10-08 20:00:00');";
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idImportacion);
            ps.setLong(2, idAbonado);
            ps.executeUpdate();
        }
    }

    /**
     * The audit row starts with modo_forense_activo 0 and no forensic session, operation or hash;
     * vincularAuditoriasIntermediasAlSello has to fill these in for the normal-case check to pass.
     */
    private static void insertarAuditoriaIntermedia() throws Exception {
        ejecutar("INSERT INTO auditoria_operaciones (fecha_hora,modulo,accion,detalle,"
                + "cantidad_registros,modo_forense_activo) VALUES "
                + "('2026-10-08 20:00:00','IMPORTACION','IMPORTAR_PRUEBA_15CYQ','fallo inducido',"
                + "1,0);");
    }

    /**
     * Reads only the newest row of the test action. It returns true only when the flag is 1 and
     * session, operation and hash are 77, 88 and the test string. An unlinked row fails because
     * getLong reads SQL NULL as 0; no row gives false.
     */
    private static boolean auditoriaIntermediaVinculada() throws Exception {
        String sql = "SELECT modo_forense_activo,id_sesion_forense,id_operacion_forense,"
                + "hash_operacion_forense FROM auditoria_operaciones "
                + "WHERE accion='IMPORTAR_PRUEBA_15CYQ' ORDER BY id DESC LIMIT 1;";
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return rs.next() && rs.getInt("modo_forense_activo") == 1
                    && rs.getLong("id_sesion_forense") == 77L
                    && rs.getLong("id_operacion_forense") == 88L
                    && "HASH-PRUEBA-15CYQ".equals(rs.getString("hash_operacion_forense"));
        }
    }

    private static String leerEstadoImportacion(long idImportacion) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT estado FROM importaciones WHERE id_importacion=?;")) {
            ps.setLong(1, idImportacion);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns an empty string when the import row is missing, so comparisons with a
                // state fail instead of throwing.
                return rs.next() ? rs.getString(1) : "";
            }
        }
    }

    private static void actualizarEstadoImportacion(long idImportacion, String estado)
            throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "UPDATE importaciones SET estado=? WHERE id_importacion=?;")) {
            ps.setString(1, estado);
            ps.setLong(2, idImportacion);
            // Zero changed rows means the import id wasn't found.
            if (ps.executeUpdate() != 1) {
                throw new IllegalStateException(
                        "No se pudo simular el sello final de la importación de prueba.");
            }
        }
    }

    /**
     * Snapshot of the four auxiliary table counts plus subscriber 1's alias. An empty string
     * stands in when that subscriber is gone, which makes the BASE check fail.
     */
    private static EstadoAuxiliar leerEstadoAuxiliar() throws Exception {
        EstadoAuxiliar e = new EstadoAuxiliar();
        e.importaciones = contar("importaciones");
        e.abonados = contar("abonados");
        e.aliases = contar("abonado_aliases");
        e.auditorias = contar("auditoria_operaciones");
        try (Connection con = ConexionSQLite.obtenerConexion();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT alias FROM abonados WHERE id_abonado=1;");
             ResultSet rs = ps.executeQuery()) {
            e.aliasBase = rs.next() ? rs.getString(1) : "";
        }
        return e;
    }

    private static int contar(String tabla) throws Exception {
        // The always-true condition turns the filtered count into a whole-table count.
        return contar(tabla, "1=1");
    }

    private static int contar(String tabla, String condicion) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM "
                     + tabla + " WHERE " + condicion + ";")) {
            // COUNT(*) yields one row; 0 is returned only if none comes back.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    private static void ejecutar(String sql) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion();
             Statement st = con.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    private static long ultimoId(Connection con) throws Exception {
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT last_insert_rowid();")) {
            // Returns 0 if the query yields no row.
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /**
     * Counts the check before evaluating it, throws AssertionError with the description on failure
     * and prints it on success.
     */
    private static void exigir(boolean condicion, String descripcion) {
        pruebas++;
        if (!condicion) throw new AssertionError("FALLÓ: " + descripcion);
        System.out.println("OK - " + descripcion);
    }

    /**
     * Failure depths in increasing order of how much the interrupted import has written.
     */
    private enum Etapa {
        ANTES_EVENTOS,
        EVENTOS_PARCIALES,
        PROCEDENCIA,
        ASOCIACION,
        AUDITORIA
    }

    /**
     * Counts and alias captured by leerEstadoAuxiliar before and after the revert.
     */
    private static final class EstadoAuxiliar {
        private int importaciones;
        private int abonados;
        private int aliases;
        private int auditorias;
        private String aliasBase;
    }
}
