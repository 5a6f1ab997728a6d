package Servicios;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Preparador del espacio de trabajo para sesiones forenses.
 * Conserva el historial, los snapshots y la configuración de la instalación
 * y vacía únicamente las tablas operativas de la Base de Datos Local.
 * Toda la preparación debe ejecutarse dentro de una transacción explícita.
 */
public final class ServicioPreparacionEntornoForense {

    /**
     * OPERATIVA_RESET and CACHE_RESET are the categories checked for leftover rows. The remaining
     * categories only need to be registered so that preparar does not abort on them.
     */
    public enum CategoriaTabla {
        OPERATIVA_RESET,
        FORENSE_HISTORICA_PRESERVAR,
        CONFIGURACION_GLOBAL_PRESERVAR,
        CACHE_RESET,
        SNAPSHOT_FORENSE_PRESERVAR,
        ARTEFACTO_HISTORICO_PRESERVAR
    }

    /**
     * Insertion-ordered, so inventories and audit text follow registration order. It is filled
     * once by the static block, with trimmed, lowercased keys.
     */
    private static final LinkedHashMap<String, CategoriaTabla> CLASIFICACION = new LinkedHashMap<>();

    /**
     * Deletes run in this list's order, not registry order. The list holds exactly the twelve
     * tables registered as OPERATIVA_RESET. A reset table left off the list would keep its rows
     * and make preparar fail at the residue check.
     */
    private static final List<String> ORDEN_LIMPIEZA = Arrays.asList(
        "analisis_evidencias_cartograficas",
        "analisis_reportes",
        "analisis_integridad_forense",
        "detalle_importacion_universal",
        "evento_abonado",
        "importacion_abonado",
        "registros_otras_fuentes",
        "otras_fuentes",
        "eventos_celda",
        "abonado_aliases",
        "importaciones",
        "abonados"
    );

    /**
     * These cleaned tables also get their sqlite_sequence entries removed.
     * analisis_integridad_forense, detalle_importacion_universal, evento_abonado and
     * importacion_abonado are emptied but keep their counter entries.
     */
    private static final Set<String> SECUENCIAS_OPERATIVAS = new LinkedHashSet<>(Arrays.asList(
        "analisis_evidencias_cartograficas",
        "analisis_reportes",
        "registros_otras_fuentes",
        "otras_fuentes",
        "eventos_celda",
        "abonado_aliases",
        "importaciones",
        "abonados"
    ));

    static {
        registrar(CategoriaTabla.OPERATIVA_RESET,
            "eventos_celda",
            "evento_abonado",
            "detalle_importacion_universal",
            "importacion_abonado",
            "importaciones",
            "abonado_aliases",
            "abonados",
            "otras_fuentes",
            "registros_otras_fuentes",
            "analisis_integridad_forense",
            "analisis_evidencias_cartograficas",
            "analisis_reportes"
        );

        registrar(CategoriaTabla.FORENSE_HISTORICA_PRESERVAR,
            "sesiones_forenses",
            "operaciones_forenses",
            "fuentes_forenses",
            "configuraciones_forenses_sesion",
            "modificaciones_forenses",
            "exportaciones_forenses",
            "validaciones_forenses",
            "incidentes_integridad",
            "reportes_forenses_emitidos",
            "auditoria_operaciones",
            "registros_remotos_reportes_forenses",
            "intentos_registro_remoto_forense",
            "vinculaciones_sesion_forense",
            "contextos_tecnicos_forenses",
            "instancias_ejecucion_forense"
        );

        registrar(CategoriaTabla.CONFIGURACION_GLOBAL_PRESERVAR,
            "metadatos_instancia_beldelor"
        );

        registrar(CategoriaTabla.SNAPSHOT_FORENSE_PRESERVAR,
            "dataset_forense_cierre",
            "abonados_forense_cierre",
            "abonado_aliases_forense_cierre",
            "evento_abonado_forense_cierre",
            "importacion_abonado_forense_cierre",
            "resumen_abonados_forense_cierre"
        );

        registrar(CategoriaTabla.ARTEFACTO_HISTORICO_PRESERVAR,
            "capturas_mapa",
            "grabaciones_mapa"
        );
    }

    /**
     * Precondition: an open connection with auto-commit off. Aborts by throwing SQLException if
     * any table is unclassified, if foreign keys are inconsistent, or if a reset table keeps rows.
     */
    public ResultadoPreparacion preparar(Connection con) throws SQLException {
        validarConexionTransaccional(con);

        // Names come back lowercased, so they match the registry keys.
        LinkedHashSet<String> tablasExistentes = listarTablasPersistentes(con);
        List<String> noClasificadas = detectarNoClasificadas(tablasExistentes);
        if (!noClasificadas.isEmpty()) {
            throw new SQLException(
                "PREPARACION_FORENSE_ABORTADA: existen tablas persistentes sin clasificación " +
                "forense explícita: " + String.join(", ", noClasificadas) + "."
            );
        }

        // Counts are taken before deleting, so the audit can report what was removed.
        LinkedHashMap<String, Long> antes = inventariar(con, tablasExistentes);

        for (String tabla : ORDEN_LIMPIEZA) {
            // A reset table that this database lacks is skipped rather than failing the DELETE.
            if (!tablasExistentes.contains(tabla)) {
                continue;
            }
            eliminarTodo(con, tabla);
        }

        reiniciarSecuenciasOperativas(con, tablasExistentes);

        LinkedHashMap<String, Long> despues = inventariar(con, tablasExistentes);

        List<String> residuos = new ArrayList<>();
        // Example: if eventos_celda still held 3 rows, residuos would receive "eventos_celda=3"
        // and preparar would abort below.
        for (Map.Entry<String, CategoriaTabla> e : CLASIFICACION.entrySet()) {
            if (e.getValue() != CategoriaTabla.OPERATIVA_RESET && e.getValue() != CategoriaTabla.CACHE_RESET) {
                continue;
            }
            if (!tablasExistentes.contains(e.getKey())) {
                continue;
            }
            long cantidad = valor(despues, e.getKey());
            if (cantidad != 0L) {
                residuos.add(e.getKey() + "=" + cantidad);
            }
        }

        // Runs before the residue check, so a foreign-key inconsistency anywhere in the database
        // is reported first. This includes preserved tables still pointing at deleted rows.
        verificarClavesForaneas(con);

        if (!residuos.isEmpty()) {
            throw new SQLException(
                "PREPARACION_FORENSE_ABORTADA: la verificación posterior detectó datos operativos " +
                "residuales: " + String.join(", ", residuos) + "."
            );
        }

        // The unclassified list is always empty here, because any unclassified table already
        // aborted the run above.
        return new ResultadoPreparacion(
            tablasExistentes,
            antes,
            despues,
            Collections.<String>emptyList()
        );
    }

    /**
     * Returns a read-only copy, so callers cannot alter the shared registry.
     */
    public Map<String, CategoriaTabla> obtenerClasificacion() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(CLASIFICACION));
    }

    /**
     * Null or blank names are skipped. Registering a name again overwrites its category but keeps
     * its original position in the map.
     */
    private static void registrar(CategoriaTabla categoria, String... tablas) {
        if (tablas == null) {
            return;
        }
        for (String tabla : tablas) {
            if (tabla == null || tabla.trim().isEmpty()) {
                continue;
            }
            CLASIFICACION.put(tabla.trim().toLowerCase(Locale.ROOT), categoria);
        }
    }

    private void validarConexionTransaccional(Connection con) throws SQLException {
        if (con == null || con.isClosed()) {
            throw new SQLException("La conexión de preparación forense no es válida.");
        }
        // In auto-commit mode each DELETE would commit on its own, and a later abort could no
        // longer undo the partial cleanup.
        if (con.getAutoCommit()) {
            throw new SQLException(
                "La preparación forense exige una transacción explícita."
            );
        }
    }

    private LinkedHashSet<String> listarTablasPersistentes(Connection con) throws SQLException {
        LinkedHashSet<String> tablas = new LinkedHashSet<>();
        // Excludes SQLite's internal tables such as sqlite_sequence, which are never registered
        // and would otherwise abort preparation. Rows come back in case-insensitive alphabetical
        // order.
        String sql = "SELECT name FROM sqlite_master " +
            "WHERE type='table' AND name NOT LIKE 'sqlite_%' " +
            "ORDER BY name COLLATE NOCASE ASC;";
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String nombre = normalizar(rs.getString(1));
                if (!nombre.isEmpty()) {
                    tablas.add(nombre);
                }
            }
        }
        return tablas;
    }

    /**
     * Keeps the listing's alphabetical order so the abort message is stable.
     */
    private List<String> detectarNoClasificadas(Set<String> tablas) {
        List<String> salida = new ArrayList<>();
        for (String tabla : tablas) {
            if (!CLASIFICACION.containsKey(tabla)) {
                salida.add(tabla);
            }
        }
        return salida;
    }

    private LinkedHashMap<String, Long> inventariar(Connection con, Set<String> tablasExistentes)
            throws SQLException {
        LinkedHashMap<String, Long> salida = new LinkedHashMap<>();
        for (Map.Entry<String, CategoriaTabla> e : CLASIFICACION.entrySet()) {
            if (!tablasExistentes.contains(e.getKey())) {
                continue;
            }
            salida.put(e.getKey(), contar(con, e.getKey()));
        }
        return salida;
    }

    private long contar(Connection con, String tabla) throws SQLException {
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + identificador(tabla) + ";")) {
            // An empty result reads as 0.
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    private void eliminarTodo(Connection con, String tabla) throws SQLException {
        try (Statement st = con.createStatement()) {
            // Deletes every row; the name is quoted through identificador.
            st.executeUpdate("DELETE FROM " + identificador(tabla) + ";");
        }
    }

    private void reiniciarSecuenciasOperativas(Connection con, Set<String> tablasExistentes)
            throws SQLException {
        // sqlite_sequence only exists once some AUTOINCREMENT table has been created. Without it
        // there are no counters to reset, and the DELETE would fail.
        if (!existeTablaSqliteSequence(con)) {
            return;
        }
        String sql = "DELETE FROM sqlite_sequence WHERE name=?;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            // Queues one DELETE per existing listed table and runs them as a single batch.
            for (String tabla : SECUENCIAS_OPERATIVAS) {
                if (!tablasExistentes.contains(tabla)) {
                    continue;
                }
                ps.setString(1, tabla);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private boolean existeTablaSqliteSequence(Connection con) throws SQLException {
        String sql = "SELECT 1 FROM sqlite_master " +
            "WHERE type='table' AND name='sqlite_sequence' LIMIT 1;";
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return rs.next();
        }
    }

    private void verificarClavesForaneas(Connection con) throws SQLException {
        List<String> errores = new ArrayList<>();
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA foreign_key_check;")) {
            // Collects at most 20 violations for the message, each formatted as child table#rowid
            // -> parent table.
            while (errores.size() < 20 && rs.next()) {
                errores.add(
                    normalizar(rs.getString("table")) + "#" + rs.getLong("rowid") +
                    " -> " + normalizar(rs.getString("parent"))
                );
            }
        }
        if (!errores.isEmpty()) {
            throw new SQLException(
                "PREPARACION_FORENSE_ABORTADA: PRAGMA foreign_key_check detectó " +
                "inconsistencias: " + String.join(" | ", errores)
            );
        }
    }

    private String identificador(String nombre) {
        // Wraps the name in double quotes and doubles any embedded quote, e.g. a"b becomes "a""b".
        return "\"" + nombre.replace("\"", "\"\"") + "\"";
    }

    private long valor(Map<String, Long> mapa, String clave) {
        Long v = mapa == null ? null : mapa.get(clave);
        // A missing map or key reads as 0.
        return v == null ? 0L : v.longValue();
    }

    private String normalizar(String valor) {
        return valor == null ? "" : valor.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The constructor copies every collection, and the getters expose read-only views of those
     * copies.
     */
    public static final class ResultadoPreparacion {
        private final LinkedHashSet<String> tablasExistentes;
        private final LinkedHashMap<String, Long> cantidadesAntes;
        private final LinkedHashMap<String, Long> cantidadesDespues;
        private final List<String> tablasNoClasificadas;

        private ResultadoPreparacion(
            Set<String> tablasExistentes,
            Map<String, Long> cantidadesAntes,
            Map<String, Long> cantidadesDespues,
            List<String> tablasNoClasificadas
        ) {
            this.tablasExistentes = new LinkedHashSet<>(tablasExistentes);
            this.cantidadesAntes = new LinkedHashMap<>(cantidadesAntes);
            this.cantidadesDespues = new LinkedHashMap<>(cantidadesDespues);
            this.tablasNoClasificadas = new ArrayList<>(tablasNoClasificadas);
        }

        public Map<String, Long> getCantidadesAntes() {
            return Collections.unmodifiableMap(cantidadesAntes);
        }

        public Map<String, Long> getCantidadesDespues() {
            return Collections.unmodifiableMap(cantidadesDespues);
        }

        public Set<String> getTablasExistentes() {
            return Collections.unmodifiableSet(tablasExistentes);
        }

        public List<String> getTablasNoClasificadas() {
            return Collections.unmodifiableList(tablasNoClasificadas);
        }

        public long getCantidadAntes(String tabla) {
            // The name is trimmed and lowercased first. A table missing from the counts reads as
            // 0, the same as an empty one.
            Long v = cantidadesAntes.get(normalizarClave(tabla));
            return v == null ? 0L : v.longValue();
        }

        public long getCantidadDespues(String tabla) {
            Long v = cantidadesDespues.get(normalizarClave(tabla));
            return v == null ? 0L : v.longValue();
        }

        /**
         * Checks the reset categories against the shared registry. Tables absent from
         * cantidadesDespues do not count against cleanliness.
         */
        public boolean isEntornoLimpio() {
            for (Map.Entry<String, CategoriaTabla> e : CLASIFICACION.entrySet()) {
                if (e.getValue() != CategoriaTabla.OPERATIVA_RESET &&
                    e.getValue() != CategoriaTabla.CACHE_RESET) {
                    continue;
                }
                Long valor = cantidadesDespues.get(e.getKey());
                if (valor != null && valor.longValue() != 0L) {
                    return false;
                }
            }
            return tablasNoClasificadas.isEmpty();
        }

        /**
         * Produces text such as "Estado previo excluido: GENERAL=5; ... . Resultado posterior:
         * GENERAL=0; ... . Estado: ENTORNO_LIMPIO. Tablas persistentes auditadas: 40".
         */
        public String describirParaAuditoria() {
            StringBuilder sb = new StringBuilder();
            sb.append("Estado previo excluido: ");
            anexarOperativas(sb, cantidadesAntes);
            sb.append(". Resultado posterior: ");
            anexarOperativas(sb, cantidadesDespues);
            sb.append(". Estado: ");
            sb.append(isEntornoLimpio() ? "ENTORNO_LIMPIO" : "ERROR");
            sb.append(". Tablas persistentes auditadas: ");
            sb.append(tablasExistentes.size());
            return sb.toString();
        }

        /**
         * Lists only reset-category tables present in the map, in registry order and separated by
         * "; ". With none present it writes a fixed fallback phrase.
         */
        private static void anexarOperativas(StringBuilder sb, Map<String, Long> cantidades) {
            boolean primero = true;
            for (Map.Entry<String, CategoriaTabla> e : CLASIFICACION.entrySet()) {
                if (e.getValue() != CategoriaTabla.OPERATIVA_RESET &&
                    e.getValue() != CategoriaTabla.CACHE_RESET) {
                    continue;
                }
                if (!cantidades.containsKey(e.getKey())) {
                    continue;
                }
                if (!primero) {
                    sb.append("; ");
                }
                sb.append(etiqueta(e.getKey())).append('=').append(cantidades.get(e.getKey()));
                primero = false;
            }
            if (primero) {
                sb.append("sin tablas operativas presentes");
            }
        }

        private static String etiqueta(String tabla) {
            if ("eventos_celda".equals(tabla)) return "GENERAL";
            if ("otras_fuentes".equals(tabla)) return "OTRAS FUENTES";
            if ("registros_otras_fuentes".equals(tabla)) return "REGISTROS OTRAS FUENTES";
            if ("abonado_aliases".equals(tabla)) return "ALIAS";
            if ("analisis_integridad_forense".equals(tabla)) return "RESULTADOS ANALÍTICOS";
            if ("analisis_evidencias_cartograficas".equals(tabla)) return "EVIDENCIAS ANALÍTICAS";
            if ("analisis_reportes".equals(tabla)) return "REPORTES ANALÍTICOS";
            // Tables without a fixed label are uppercased, e.g. evento_abonado becomes
            // EVENTO_ABONADO.
            return tabla.toUpperCase(Locale.ROOT);
        }

        private static String normalizarClave(String tabla) {
            return tabla == null ? "" : tabla.trim().toLowerCase(Locale.ROOT);
        }
    }
}
