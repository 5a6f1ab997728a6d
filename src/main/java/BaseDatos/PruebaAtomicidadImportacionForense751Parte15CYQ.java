/*
 * Checks that a forensic import can be rolled back cleanly at five different failure points, and
 * that a normal import stays after it is confirmed. Each case points user.home at its own
 * subfolder of a temporary root, builds the database, and seeds one plain event and one
 * subscriber. It then records the dataset count, the logical hash and the auxiliary table counts.
 * Next it starts the atomicity service, writes partial data, reverts, and compares the result
 * against that record. Every check goes through exigir, which adds to the shared static counter
 * pruebas, and main requires that counter to reach a minimum at the end.
 */
package BaseDatos;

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

/**
 * Prueba de atomicidad de la importación forense 15CY-Q.
 *
 * <p>La prueba cambia {@code user.home} y el modo de consulta histórica forense
 * mientras construye bases temporales; ambos se restauran en el bloque
 * {@code finally} del método principal.</p>
 */
public final class PruebaAtomicidadImportacionForense751Parte15CYQ {

    /**
     * Incremented by exigir before each check is evaluated and never reset, so it adds up across
     * all six cases of one run.
     */
    private static int pruebas;

    private PruebaAtomicidadImportacionForense751Parte15CYQ() {
    }

    public static void main(String[] args) throws Exception {
        // Both original values are captured before anything changes so the finally block can put
        // them back.
        String homeOriginal = System.getProperty("user.home");
        boolean soloConsultaOriginal = ConexionSQLite.isModoConsultaHistoricaForense();
        // Each case resolves its own subfolder under this root and uses it as user.home, so no
        // case sees rows left by another.
        Path raiz = Files.createTempDirectory("beldelor-15cyq-");
        try {
            ConexionSQLite.establecerModoConsultaHistoricaForense(false);

            // The stages fail progressively later in an import: with nothing written, after plain
            // events, after events linked to an IMPORTANDO import, after subscriber links and
            // edits, and after an intermediate audit row that follows the final-seal preparation.
            ejecutarEscenario(raiz.resolve("01_antes_eventos"), Etapa.ANTES_EVENTOS);
            ejecutarEscenario(raiz.resolve("02_parcial_eventos"), Etapa.EVENTOS_PARCIALES);
            ejecutarEscenario(raiz.resolve("03_procedencia"), Etapa.PROCEDENCIA);
            ejecutarEscenario(raiz.resolve("04_asociacion"), Etapa.ASOCIACION);
            ejecutarEscenario(raiz.resolve("05_auditoria"), Etapa.AUDITORIA);
            ejecutarCasoNormal(raiz.resolve("06_normal"));

            // A full passing run makes 43 checks: 7 for each failure stage, 1 extra in AUDITORIA,
            // and 7 in the normal case. A failing check throws before this point, so the threshold
            // catches scenarios that were skipped rather than ones that failed.
            exigir(pruebas >= 30, "No se ejecutó el conjunto completo de verificaciones.");
            System.out.println("OK 15CY-Q - " + pruebas + " verificaciones.");
        } finally {
            // This runs on every exit, including after an AssertionError from a scenario, and
            // passes null because no single preparation is in scope here.
            ServicioAtomicidadImportacionForense.abandonar(null);
            ConexionSQLite.establecerModoConsultaHistoricaForense(soloConsultaOriginal);
            // System.setProperty throws NullPointerException for a null value, so the property is
            // restored only if it existed.
            if (homeOriginal != null) {
                System.setProperty("user.home", homeOriginal);
            }
        }
    }

    /**
     * A failure scenario follows a fixed order: seed the base, take a snapshot, iniciar, write the
     * data for the stage, revertirYVerificar, then finalizarFallo, and finally compare every
     * measure with the snapshot.
     */
    private static void ejecutarEscenario(Path home, Etapa etapa) throws Exception {
        prepararBase(home);
        // This event (no import) and subscriber id 1 with alias BASE exist before iniciar, so the
        // revert must leave them in place.
        insertarEvento(1, null, null);
        insertarAbonadoBase();

        ServicioModoForense modo = new ServicioModoForense();
        // The snapshot is taken before iniciar, so it describes the state the revert has to return
        // to.
        int cantidadAntes = modo.obtenerCantidadRegistrosDatasetActual();
        String hashAntes = modo.calcularHashLogicoDatasetActual();
        EstadoAuxiliar auxAntes = leerEstadoAuxiliar();
        PreparacionImportacionForense prep = nuevaPreparacion(home, cantidadAntes, hashAntes);

        // iniciar has to come before any write of the stage, otherwise those rows would already be
        // part of the baseline.
        ServicioAtomicidadImportacionForense.iniciar(prep);
        switch (etapa) {
            case ANTES_EVENTOS -> {
                // El fallo se induce antes de insertar ningún evento.
            }
            case EVENTOS_PARCIALES -> {
                insertarEvento(2, null, null);
                insertarEvento(3, null, null);
            }
            // The import row stays IMPORTANDO, and the two events point to it with source rows 1
            // and 2, which tests that provenance-linked rows are removed.
            case PROCEDENCIA -> {
                long impProv = insertarImportacion("IMPORTANDO");
                insertarEvento(2, impProv, 1);
                insertarEvento(3, impProv, 2);
            }
            // This stage also updates the preexisting subscriber 1 and adds an alias to it. The
            // revert must therefore undo updates as well as delete inserts, which the aliasBase
            // check at the end detects.
            case ASOCIACION -> {
                long impAsoc = insertarImportacion("COMPLETADA");
                long eventoAsoc = insertarEvento(2, impAsoc, 1);
                mutarAbonadoBase();
                long nuevoAbonado = insertarAbonadoNuevo();
                insertarAlias(nuevoAbonado, "5491100000001");
                insertarRelacion(eventoAsoc, nuevoAbonado, impAsoc);
                insertarImportacionAbonado(impAsoc, nuevoAbonado);
            }
            case AUDITORIA -> {
                long impAud = insertarImportacion("COMPLETADA");
                long eventoAud = insertarEvento(2, impAud, 1);
                mutarAbonadoBase();
                long abonadoAud = insertarAbonadoNuevo();
                insertarAlias(abonadoAud, "5491100000002");
                insertarRelacion(eventoAud, abonadoAud, impAud);
                insertarImportacionAbonado(impAud, abonadoAud);
                // The next check expects prepararSelloFinal to have set the row inserted as
                // COMPLETADA back to IMPORTANDO.
                ServicioAtomicidadImportacionForense.prepararSelloFinal(prep, impAud);
                exigir("IMPORTANDO".equals(leerEstadoImportacion(impAud)), "AUDITORIA: estado intermedio antes del sello final");
                // This audit row is written after the seal preparation, and the revert must still
                // remove it, as the auditorias comparison checks.
                insertarAuditoriaIntermedia();
            }
            // This catches an Etapa constant that is added without a matching case.
            default -> throw new IllegalStateException("Etapa no soportada: " + etapa);
        }

        // The revert and its verification run before finalizarFallo closes out the failed
        // preparation.
        ServicioAtomicidadImportacionForense.revertirYVerificar(prep, "Fallo inducido: " + etapa.name());
        ServicioAtomicidadImportacionForense.finalizarFallo(prep);

        exigir(modo.obtenerCantidadRegistrosDatasetActual() == cantidadAntes, etapa + ": cantidad dataset restaurada");
        // The hash is compared ignoring case, so a hex digest that differs only in letter case
        // still matches.
        exigir(modo.calcularHashLogicoDatasetActual().equalsIgnoreCase(hashAntes), etapa + ": hash dataset restaurado");
        EstadoAuxiliar auxDespues = leerEstadoAuxiliar();
        exigir(auxDespues.importaciones == auxAntes.importaciones, etapa + ": sin importaciones parciales");
        exigir(auxDespues.abonados == auxAntes.abonados, etapa + ": sin abonados residuales");
        exigir(auxDespues.aliases == auxAntes.aliases, etapa + ": sin aliases residuales");
        exigir(auxDespues.auditorias == auxAntes.auditorias, etapa + ": sin auditorías internas residuales");
        // This only passes if the MUTADO alias from ASOCIACION or AUDITORIA was put back to BASE.
        // Stages that never touch it trivially keep BASE.
        exigir("BASE".equals(auxDespues.aliasBase), etapa + ": abonado preexistente restaurado");
    }

    /**
     * This case uses the same seed as the failure scenarios, but completes the success path: seal
     * preparation, intermediate audit, linking audits to the seal, the simulated final status,
     * then confirmar.
     */
    private static void ejecutarCasoNormal(Path home) throws Exception {
        prepararBase(home);
        insertarEvento(1, null, null);
        insertarAbonadoBase();
        ServicioModoForense modo = new ServicioModoForense();
        PreparacionImportacionForense prep = nuevaPreparacion(home,
                modo.obtenerCantidadRegistrosDatasetActual(),
                modo.calcularHashLogicoDatasetActual());
        ServicioAtomicidadImportacionForense.iniciar(prep);
        long imp = insertarImportacion("COMPLETADA");
        insertarEvento(2, imp, 1);
        ServicioAtomicidadImportacionForense.prepararSelloFinal(prep, imp);
        exigir("IMPORTANDO".equals(leerEstadoImportacion(imp)), "normal: lote pendiente antes del sello final");
        insertarAuditoriaIntermedia();
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            // The linking call writes inside a transaction owned by the caller, so it must be
            // committed here before auditoriaIntermediaVinculada reads through a different
            // connection.
            con.setAutoCommit(false);
            // Session 77, operation 88 and the hash text are test values that
            // auditoriaIntermediaVinculada expects to read back exactly.
            ServicioAtomicidadImportacionForense.vincularAuditoriasIntermediasAlSello(
                    con, prep, 77L, 88L, "HASH-PRUEBA-15CYQ");
            con.commit();
        }
        exigir(auditoriaIntermediaVinculada(), "normal: auditoría intermedia vinculada al sello forense");
        // Setting COMPLETADA again stands in for the final seal that prepararSelloFinal deferred.
        // The helper throws unless exactly one row changes.
        actualizarEstadoImportacion(imp, "COMPLETADA");
        ServicioAtomicidadImportacionForense.confirmar(prep, 1);

        exigir(prep.isAtomicidadConfirmada(), "normal: preparación confirmada");
        exigir(prep.getCantidadRegistrosConfirmados() == 1, "normal: cantidad confirmada");
        // The expected 2 is the seeded event plus the one imported event.
        exigir(modo.obtenerCantidadRegistrosDatasetActual() == 2, "normal: el lote confirmado permanece");
        exigir(contar("importaciones") == 1, "normal: importación confirmada permanece");
        // Only the imported event carries an id_importacion. The seeded event was inserted with
        // NULL.
        exigir(contar("eventos_celda", "id_importacion IS NOT NULL") == 1, "normal: procedencia vinculada permanece");
    }

    /**
     * This writes a small real source file under home, so the source has an existing absolute
     * path. The before count and hash from the snapshot travel with the preparation.
     */
    private static PreparacionImportacionForense nuevaPreparacion(Path home, int cantidadAntes, String hashAntes) throws Exception {
        Path fuente = home.resolve("fuente-prueba.txt");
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
     * user.home is set before either database call, so both calls see this case's folder.
     */
    private static void prepararBase(Path home) throws Exception {
        Files.createDirectories(home);
        System.setProperty("user.home", home.toString());
        ConexionSQLite.actualizarBaseTrasRecuperacion15DX();
        InicializadorBaseDatos.inicializar();
    }

    /**
     * origen and destino are derived from orden, for example orden 2 gives A2 and B2. A null
     * import or source row is stored as SQL NULL through setNull.
     */
    private static long insertarEvento(int orden, Long idImportacion, Integer filaOrigen) throws Exception {
        String sql = "INSERT INTO eventos_celda (orden, origen, destino, inicio, modo_operacion, fecha_carga, id_importacion, fila_origen_importacion) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
        try (Connection con = ConexionSQLite.obtenerConexion(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, orden);
            ps.setString(2, "A" + orden);
            ps.setString(3, "B" + orden);
            ps.setString(4, "2026-10-08 20:00:00");
            ps.setString(5, "LLAMADA");
            ps.setString(6, "2026-10-08 20:00:00");
            if (idImportacion == null) ps.setNull(7, java.sql.Types.BIGINT); else ps.setLong(7, idImportacion);
            if (filaOrigen == null) ps.setNull(8, java.sql.Types.INTEGER); else ps.setInt(8, filaOrigen);
            ps.executeUpdate();
            // last_insert_rowid is tracked per connection in SQLite, so it is read on the same
            // connection that performed the insert.
            return ultimoId(con);
        }
    }

    /**
     * cantidad_registros is fixed at 2 and detalle marks the row as an induced failure. Only
     * estado varies between calls.
     */
    private static long insertarImportacion(String estado) throws Exception {
        String sql = "INSERT INTO importaciones (fecha_importacion,tipo_fuente,nombre_archivo,cantidad_registros,estado,detalle) VALUES ('2026-10-08 20:00:00','TEST_15CYQ','prueba.txt',2,?,?);";
        try (Connection con = ConexionSQLite.obtenerConexion(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, estado);
            ps.setString(2, "fallo_inducido=SI");
            ps.executeUpdate();
            return ultimoId(con);
        }
    }

    private static void insertarAbonadoBase() throws Exception {
        String sql = "INSERT INTO abonados (numero_mostrado,clave_normalizada,alias,observaciones,fuente_alta,fecha_alta,color_mapa,conservar_sin_eventos,activo) VALUES ('5491100000000','5491100000000','BASE','OBS','TEST','2026-10-08 20:00:00','#112233',1,1);";
        ejecutar(sql);
    }

    /**
     * This assumes the base subscriber has id 1, as the first insert into a freshly built table.
     * It also adds a second alias to that subscriber.
     */
    private static void mutarAbonadoBase() throws Exception {
        ejecutar("UPDATE abonados SET alias='MUTADO', observaciones='CAMBIO', color_mapa='#FFFFFF', conservar_sin_eventos=0 WHERE id_abonado=1;");
        insertarAlias(1L, "5491199999999");
    }

    /**
     * The number is fixed, and each scenario calls this at most once in its own fresh database.
     */
    private static long insertarAbonadoNuevo() throws Exception {
        String sql = "INSERT INTO abonados (numero_mostrado,clave_normalizada,alias,observaciones,fuente_alta,fecha_alta,activo) VALUES ('5491100000001','5491100000001','NUEVO','','TEST','2026-10-08 20:00:00',1);";
        try (Connection con = ConexionSQLite.obtenerConexion(); Statement st = con.createStatement()) {
            st.executeUpdate(sql);
            return ultimoId(con);
        }
    }

    /**
     * INSERT OR IGNORE silently skips a row that would break a uniqueness constraint, so a
     * repeated alias adds nothing.
     */
    private static void insertarAlias(long idAbonado, String numero) throws Exception {
        String sql = "INSERT OR IGNORE INTO abonado_aliases (id_abonado,numero_original,clave_normalizada,fuente,fecha_alta) VALUES (?, ?, ?, 'TEST', '2026-10-08 20:00:00');";
        try (Connection con = ConexionSQLite.obtenerConexion(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idAbonado); ps.setString(2, numero); ps.setString(3, numero); ps.executeUpdate();
        }
    }

    private static void insertarRelacion(long idEvento, long idAbonado, long idImportacion) throws Exception {
        String sql = "INSERT INTO evento_abonado (id_evento,id_abonado,origen_asignacion,id_importacion,fecha_asignacion) VALUES (?,?,'MANUAL',?,'2026-10-08 20:00:00');";
        try (Connection con = ConexionSQLite.obtenerConexion(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idEvento); ps.setLong(2, idAbonado); ps.setLong(3, idImportacion); ps.executeUpdate();
        }
    }

    private static void insertarImportacionAbonado(long idImportacion, long idAbonado) throws Exception {
        String sql = "INSERT INTO importacion_abonado (id_importacion,id_abonado,origen_vinculo,numero_declarado,clave_normalizada,fecha_vinculacion) VALUES (?,?,'MANUAL','5491100000001','5491100000001','2026-10-08 20:00:00');";
        try (Connection con = ConexionSQLite.obtenerConexion(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, idImportacion); ps.setLong(2, idAbonado); ps.executeUpdate();
        }
    }

    private static void insertarAuditoriaIntermedia() throws Exception {
        ejecutar("INSERT INTO auditoria_operaciones (fecha_hora,modulo,accion,detalle,cantidad_registros,modo_forense_activo) VALUES ('2026-10-08 20:00:00','IMPORTACION','IMPORTAR_PRUEBA_15CYQ','fallo inducido',1,0);");
    }

    /**
     * Only the newest matching audit row is inspected. With no such row, rs.next() is false and
     * the method returns false.
     */
    private static boolean auditoriaIntermediaVinculada() throws Exception {
        String sql = "SELECT modo_forense_activo,id_sesion_forense,id_operacion_forense,hash_operacion_forense FROM auditoria_operaciones WHERE accion='IMPORTAR_PRUEBA_15CYQ' ORDER BY id DESC LIMIT 1;";
        try (Connection con = ConexionSQLite.obtenerConexion(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next()
                    && rs.getInt("modo_forense_activo") == 1
                    && rs.getLong("id_sesion_forense") == 77L
                    && rs.getLong("id_operacion_forense") == 88L
                    && "HASH-PRUEBA-15CYQ".equals(rs.getString("hash_operacion_forense"));
        }
    }

    /**
     * A missing import yields an empty string, so the equality checks fail instead of throwing.
     */
    private static String leerEstadoImportacion(long idImportacion) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion(); PreparedStatement ps = con.prepareStatement("SELECT estado FROM importaciones WHERE id_importacion=?;")) {
            ps.setLong(1, idImportacion);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getString(1) : ""; }
        }
    }

    private static void actualizarEstadoImportacion(long idImportacion, String estado) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion(); PreparedStatement ps = con.prepareStatement("UPDATE importaciones SET estado=? WHERE id_importacion=?;")) {
            ps.setString(1, estado); ps.setLong(2, idImportacion);
            if (ps.executeUpdate() != 1) {
                throw new IllegalStateException("No se pudo simular el sello final de la importación de prueba.");
            }
        }
    }

    /**
     * This counts four tables and reads the alias of subscriber 1. An empty string means that
     * subscriber is gone, which fails the BASE check.
     */
    private static EstadoAuxiliar leerEstadoAuxiliar() throws Exception {
        EstadoAuxiliar e = new EstadoAuxiliar();
        e.importaciones = contar("importaciones");
        e.abonados = contar("abonados");
        e.aliases = contar("abonado_aliases");
        e.auditorias = contar("auditoria_operaciones");
        try (Connection con = ConexionSQLite.obtenerConexion(); PreparedStatement ps = con.prepareStatement("SELECT alias FROM abonados WHERE id_abonado=1;"); ResultSet rs = ps.executeQuery()) {
            e.aliasBase = rs.next() ? rs.getString(1) : "";
        }
        return e;
    }

    private static int contar(String tabla) throws Exception {
        return contar(tabla, "1=1");
    }

    /**
     * The SQL is built by concatenation, for example contar("eventos_celda", "id_importacion IS
     * NOT NULL") counts only linked events. The method returns 0 when there is no row.
     */
    private static int contar(String tabla, String condicion) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + tabla + " WHERE " + condicion + ";")) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    private static void ejecutar(String sql) throws Exception {
        try (Connection con = ConexionSQLite.obtenerConexion(); Statement st = con.createStatement()) { st.executeUpdate(sql); }
    }

    /**
     * Returns 0 if the query gives no row.
     */
    private static long ultimoId(Connection con) throws Exception {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT last_insert_rowid();")) {
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /**
     * The counter grows even for a failing check. An explicit AssertionError is thrown, so checks
     * run without the -ea flag.
     */
    private static void exigir(boolean condicion, String descripcion) {
        pruebas++;
        if (!condicion) {
            throw new AssertionError("FALLÓ: " + descripcion);
        }
        System.out.println("OK - " + descripcion);
    }

    private enum Etapa { ANTES_EVENTOS, EVENTOS_PARCIALES, PROCEDENCIA, ASOCIACION, AUDITORIA }

    /**
     * Holds the auxiliary snapshot compared field by field before and after a revert.
     */
    private static final class EstadoAuxiliar {
        private int importaciones;
        private int abonados;
        private int aliases;
        private int auditorias;
        private String aliasBase;
    }
}
