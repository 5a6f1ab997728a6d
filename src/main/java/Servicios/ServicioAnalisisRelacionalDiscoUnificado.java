/*
 * Streams analytical records into a temporary SQLite table on disk and then builds one aggregated
 * relational result from it with SQL queries. ejecutar validates the configuration and opens a
 * Sesion, which creates the temporary table and a batched insert. Each record delivered by the
 * universe traversal is resolved into a row holding an ordered key pair, a source flag and a
 * direction, and is written in batches committed every LOTE rows. construir flushes and indexes
 * the table, reads totals and capped entity and pair lists, and then derives contacts and nexos in
 * memory from the loaded pairs and the index of selected subscribers. A Sesion is single-use:
 * incorporar any number of times, then construir or cancelar, and close drops the table and
 * releases the connection.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoContactoUnificado;
import Modelo.Analisis.ResultadoEntidadObservadaUnificada;
import Modelo.Analisis.ResultadoNexoUnificado;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoRelacionalUnificado;
import Modelo.Analisis.TipoEventoAnalisis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Motor relacional para el modo de gran volumen.
 *
 * <p>Acumula los registros en una tabla temporal SQLite en disco y construye
 * los resultados mediante consultas agregadas, limitando la cantidad de
 * elementos visuales y de evidencias. El recorrido del universo se delega en
 * {@link ServicioUniversoAnaliticoUnificado}.</p>
 */
public final class ServicioAnalisisRelacionalDiscoUnificado {

    /**
     * Number of rows held in the JDBC batch before volcarLote executes and commits it, so the
     * 4096th incorporated row triggers the first flush.
     */
    private static final int LOTE = 4096;
    /**
     * Used as the SQL LIMIT for the entity list; when the distinct entity total is larger, the
     * result is flagged as truncated.
     */
    private static final int MAX_ENTIDADES_VISUALES = 10_000;
    /**
     * Used as the SQL LIMIT for the direct pair list, which is also the only input for contacts
     * and nexos.
     */
    private static final int MAX_RELACIONES_VISUALES = 10_000;
    /**
     * Cap applied separately to common and to exclusive contacts after sorting.
     */
    private static final int MAX_CONTACTOS_VISUALES = 5_000;
    private static final int MAX_NEXOS_VISUALES = 5_000;
    /**
     * Cap passed to agregarEvidenciaMuestra for every relation and contact DTO.
     */
    private static final int MAX_EVIDENCIAS = 2;

    private final ServicioUniversoAnaliticoUnificado servicioUniverso;
    private final NormalizadorNumeroAbonado normalizador;

    public ServicioAnalisisRelacionalDiscoUnificado() {
        this(new ServicioUniversoAnaliticoUnificado(), new NormalizadorNumeroAbonado());
    }

    /**
     * A null collaborator is replaced by a default instance, so neither field is ever null.
     */
    ServicioAnalisisRelacionalDiscoUnificado(ServicioUniversoAnaliticoUnificado servicioUniverso,
                                             NormalizadorNumeroAbonado normalizador) {
        this.servicioUniverso = servicioUniverso == null
                ? new ServicioUniversoAnaliticoUnificado()
                : servicioUniverso;
        this.normalizador = normalizador == null
                ? new NormalizadorNumeroAbonado()
                : normalizador;
    }

    public ResultadoRelacionalUnificado ejecutar(ConfiguracionUniversoAnalitico configuracion,
                                                 Collection<EntidadAnalitica> abonadosSeleccionados) {
        if (configuracion == null) {
            throw new IllegalArgumentException("La configuración relacional de gran volumen es obligatoria.");
        }

        // Validation happens before the session is opened, so an invalid configuration never
        // creates the temporary table.
        configuracion.validar();
        // try-with-resources closes the session even if the traversal throws; close is idempotent,
        // so after construir or cancelar have already closed it this is a no-op.
        try (Sesion sesion = nuevaSesion(abonadosSeleccionados)) {
            // The callback returns false to stop the traversal when the thread is interrupted; the
            // boolean result of recorrer is treated as whether the traversal finished.
            boolean completo = servicioUniverso.recorrer(configuracion, registro -> {
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                sesion.incorporar(registro);
                return true;
            });

            // A partial load is never aggregated: the uncommitted part is rolled back, and an
            // empty result flagged as truncated is returned in place of partial figures.
            if (!completo || Thread.currentThread().isInterrupted()) {
                sesion.cancelar();
                ResultadoRelacionalUnificado vacio = new ResultadoRelacionalUnificado();
                vacio.setResultadosVisualesTruncados(true);
                return vacio;
            }
            return sesion.construir();
        }
    }

    /**
     * Lets a caller feed records itself; that caller must finish with construir or cancelar and
     * close the session so the connection is released.
     */
    public Sesion nuevaSesion(Collection<EntidadAnalitica> abonadosSeleccionados) {
        return new Sesion(abonadosSeleccionados);
    }

    /**
     * Owns one connection and one prepared insert for its whole life; it moves from active to
     * finalizada (after construir or cancelar) to cerrada, and asegurarActiva rejects work in
     * either later state.
     */
    public final class Sesion implements AutoCloseable {
        private final Connection con;
        private final PreparedStatement insert;
        /**
         * Normalized key to every selected entity carrying it; a key can map to several entities
         * and an entity can appear under several keys.
         */
        private final Map<String, List<EntidadAnalitica>> abonadosPorClave;
        /**
         * Rows bound and added to the batch but not yet executed.
         */
        private int pendientes;
        private boolean finalizada;
        private boolean cerrada;

        /**
         * The table is created while the connection is still in auto-commit, and only afterwards
         * is auto-commit switched off so each batch is committed explicitly; if any step fails,
         * the statement, the table and the connection are released before the exception is
         * wrapped.
         */
        private Sesion(Collection<EntidadAnalitica> abonadosSeleccionados) {
            this.abonadosPorClave = construirIndiceAbonados(abonadosSeleccionados);
            Connection conexion = null;
            PreparedStatement sentencia = null;
            try {
                conexion = ConexionSQLite.obtenerConexion();
                prepararTemporal(conexion);
                conexion.setAutoCommit(false);
                sentencia = conexion.prepareStatement(
                        "INSERT INTO tmp_beldelor_relacional(a,b,visible_a,visible_b,repo,tipo,momento,id_evento,id_fuente,id_registro,orden,sentido) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)"
                );
                this.con = conexion;
                this.insert = sentencia;
            } catch (SQLException ex) {
                if (sentencia != null) {
                    try { sentencia.close(); } catch (Exception ignored) { }
                }
                if (conexion != null) {
                    limpiarTemporal(conexion);
                    try { conexion.close(); } catch (Exception ignored) { }
                }
                throw new RuntimeException("No se pudo iniciar el acumulador relacional temporal en disco.", ex);
            }
        }

        /**
         * Ignores a call made while the thread is interrupted, and also ignores a null record or
         * one without any usable key. SQL errors are wrapped in the unchecked FalloSqlTemporal
         * because this runs inside the traversal callback.
         */
        public void incorporar(RegistroAnaliticoUnificado registro) {
            asegurarActiva();
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            FilaRelacional fila = resolver(registro);
            // resolver returns null when both keys are empty, and otherwise moves any key into a,
            // so this guard only drops rows that carry no key at all.
            if (fila == null || fila.a.isEmpty()) {
                return;
            }
            try {
                bind(insert, fila);
                insert.addBatch();
                pendientes++;
                // Flushing at the threshold keeps the driver batch bounded for very large
                // universes.
                if (pendientes >= LOTE) {
                    volcarLote();
                }
            } catch (SQLException ex) {
                throw new FalloSqlTemporal(ex);
            }
        }

        /**
         * Builds the result at most once: the finally block always closes the session, so a second
         * call fails in asegurarActiva.
         */
        public ResultadoRelacionalUnificado construir() {
            asegurarActiva();
            try {
                // An interruption that arrives after loading is handled like one during traversal:
                // the load is rolled back and an empty result flagged as truncated is returned.
                if (Thread.currentThread().isInterrupted()) {
                    cancelar();
                    ResultadoRelacionalUnificado vacio = new ResultadoRelacionalUnificado();
                    vacio.setResultadosVisualesTruncados(true);
                    return vacio;
                }
                // Executes the last partial batch, e.g. 10 000 rows leave 10 000 - 2·4096 = 1808
                // rows pending here.
                if (pendientes > 0) {
                    insert.executeBatch();
                    pendientes = 0;
                }
                // Ends the write transaction before the indexes are built and the aggregate
                // queries read the table.
                con.commit();
                // Indexes are created only after the bulk load, so the inserts do not have to
                // maintain them.
                crearIndices(con);
                ResultadoRelacionalUnificado salida = construirResultado(con, abonadosPorClave);
                finalizada = true;
                return salida;
            } catch (FalloSqlTemporal ex) {
                rollbackSilencioso();
                throw ex;
            } catch (SQLException ex) {
                rollbackSilencioso();
                throw new RuntimeException("No se pudo completar el análisis relacional de gran volumen en disco.", ex);
            } finally {
                close();
            }
        }

        /**
         * Safe to call repeatedly; it marks the session finalizada so that any later incorporar or
         * construir throws.
         */
        public void cancelar() {
            if (cerrada) {
                return;
            }
            rollbackSilencioso();
            finalizada = true;
            close();
        }

        /**
         * Each full batch is committed immediately, so a later rollback only discards rows added
         * since the last flush; close removes the whole table anyway.
         */
        private void volcarLote() throws SQLException {
            if (pendientes <= 0) {
                return;
            }
            insert.executeBatch();
            con.commit();
            pendientes = 0;
        }

        /**
         * Rollback failures are swallowed so that the original error or the cancellation path is
         * not masked.
         */
        private void rollbackSilencioso() {
            try {
                con.rollback();
            } catch (Exception ignored) {
            }
        }

        private void asegurarActiva() {
            if (cerrada || finalizada) {
                throw new IllegalStateException("La sesión relacional temporal ya fue finalizada.");
            }
        }

        /**
         * Idempotent through cerrada; the statement is closed before the table is dropped and the
         * connection is closed, and every step ignores its own failure so the remaining steps
         * still run.
         */
        @Override
        public void close() {
            if (cerrada) {
                return;
            }
            cerrada = true;
            try { insert.close(); } catch (Exception ignored) { }
            limpiarTemporal(con);
            try { con.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * temp_store=FILE makes SQLite keep temporary tables in files rather than in memory, and a
     * negative cache_size is read by SQLite as KiB, so -16384 gives a page cache of about 16 MiB;
     * any leftover table on this connection is dropped first.
     */
    private void prepararTemporal(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute("PRAGMA temp_store=FILE;");
            st.execute("PRAGMA cache_size=-16384;");
            st.execute("DROP TABLE IF EXISTS temp.tmp_beldelor_relacional;");
            // Column a holds the lexicographically smaller key and is never empty, and b is NULL
            // for single-party rows. repo is 0 for the general source and 1 for other sources, and
            // sentido is 1 when a was the origin, -1 when b was, and 0 when the direction is
            // unknown.
            st.execute(
                    "CREATE TEMP TABLE tmp_beldelor_relacional("
                            + "a TEXT NOT NULL,"
                            + "b TEXT,"
                            + "visible_a TEXT,"
                            + "visible_b TEXT,"
                            + "repo INTEGER NOT NULL,"
                            + "tipo TEXT NOT NULL,"
                            + "momento TEXT,"
                            + "id_evento INTEGER,"
                            + "id_fuente INTEGER,"
                            + "id_registro INTEGER,"
                            + "orden INTEGER NOT NULL DEFAULT 0,"
                            + "sentido INTEGER NOT NULL DEFAULT 0"
                            + ");"
            );
        }
    }

    private void crearIndices(Connection con) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute("CREATE INDEX IF NOT EXISTS temp.idx_beldelor_rel_ab ON tmp_beldelor_relacional(a,b);");
            st.execute("CREATE INDEX IF NOT EXISTS temp.idx_beldelor_rel_a ON tmp_beldelor_relacional(a);");
            st.execute("CREATE INDEX IF NOT EXISTS temp.idx_beldelor_rel_b ON tmp_beldelor_relacional(b);");
            st.execute("CREATE INDEX IF NOT EXISTS temp.idx_beldelor_rel_repo ON tmp_beldelor_relacional(repo);");
        }
    }

    /**
     * Accepts null and swallows SQL errors, because it runs on cleanup paths where an earlier
     * failure matters more.
     */
    private void limpiarTemporal(Connection con) {
        if (con == null) {
            return;
        }
        try (Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS temp.tmp_beldelor_relacional;");
        } catch (SQLException ignored) {
        }
    }

    /**
     * Totals are counted over the whole table, while the entity and pair lists are capped;
     * contacts and nexos are derived only from the capped pair list.
     */
    private ResultadoRelacionalUnificado construirResultado(Connection con,
                                                            Map<String, List<EntidadAnalitica>> abonadosPorClave) throws SQLException {
        ResultadoRelacionalUnificado salida = new ResultadoRelacionalUnificado();
        // UNION removes duplicates across both columns, e.g. rows (X,Y) and (X,NULL) give the key
        // set {X,Y} and a count of 2.
        long totalEntidades = escalarLong(con,
                "SELECT COUNT(*) FROM (" +
                        "SELECT a AS clave FROM tmp_beldelor_relacional WHERE a<>'' " +
                        "UNION SELECT b AS clave FROM tmp_beldelor_relacional WHERE b IS NOT NULL AND b<>'')");
        // Counts distinct (a,b) pairs; single-party rows are excluded because b is NULL.
        long totalRelaciones = escalarLong(con,
                "SELECT COUNT(*) FROM (" +
                        "SELECT a,b FROM tmp_beldelor_relacional WHERE b IS NOT NULL AND b<>'' GROUP BY a,b)");
        // Counts pairs that have at least one row with repo 0 and at least one with repo 1.
        long relacionesAmbos = escalarLong(con,
                "SELECT COUNT(*) FROM (" +
                        "SELECT a,b,SUM(CASE WHEN repo=0 THEN 1 ELSE 0 END) AS g," +
                        "SUM(CASE WHEN repo=1 THEN 1 ELSE 0 END) AS o " +
                        "FROM tmp_beldelor_relacional WHERE b IS NOT NULL AND b<>'' " +
                        "GROUP BY a,b HAVING g>0 AND o>0)");

        salida.setTotalEntidadesObservadas(totalEntidades);
        salida.setTotalRelacionesDirectas(totalRelaciones);
        salida.setRelacionesPresentesEnAmbosUniversos(relacionesAmbos);

        List<ResultadoEntidadObservadaUnificada> entidades = cargarEntidades(con, abonadosPorClave);
        // Filled by cargarRelaciones with one direction count per loaded pair, in the same order
        // as the pairs, and then handed to ContextoDireccionalRelacionesUnificadas.registrar
        // together with the result.
        LinkedHashMap<String, ContextoDireccionalRelacionesUnificadas.Conteo> direcciones =
                new LinkedHashMap<>();
        List<ResultadoRelacionDirectaUnificada> relaciones =
                cargarRelaciones(con, abonadosPorClave, direcciones);
        salida.setEntidades(entidades);
        salida.setRelacionesDirectas(relaciones);
        ContextoDireccionalRelacionesUnificadas.registrar(salida, direcciones);

        Map<String, ContactoAc> contactos = construirContactos(relaciones, abonadosPorClave);
        List<ResultadoContactoUnificado> comunes = new ArrayList<>();
        List<ResultadoContactoUnificado> exclusivos = new ArrayList<>();
        for (ContactoAc ac : contactos.values()) {
            ResultadoContactoUnificado dto = ac.construir();
            // Two or more distinct selected subscribers make a contact common, exactly one makes
            // it exclusive, and any other count is left out of both lists.
            if (dto.getCantidadAbonados() >= 2) {
                dto.setClasificacion(ResultadoContactoUnificado.Clasificacion.COMUN);
                comunes.add(dto);
            } else if (dto.getCantidadAbonados() == 1) {
                dto.setClasificacion(ResultadoContactoUnificado.Clasificacion.EXCLUSIVO);
                exclusivos.add(dto);
            }
        }
        // Common contacts are sorted by subscriber count descending and then by record count
        // descending; exclusive ones are sorted by record count only.
        comunes.sort(Comparator.comparingInt(ResultadoContactoUnificado::getCantidadAbonados)
                .reversed()
                .thenComparing(Comparator.comparingLong(ResultadoContactoUnificado::getRegistros).reversed()));
        exclusivos.sort(Comparator.comparingLong(ResultadoContactoUnificado::getRegistros).reversed());
        salida.setContactosComunes(recortar(comunes, MAX_CONTACTOS_VISUALES));
        salida.setContactosExclusivos(recortar(exclusivos, MAX_CONTACTOS_VISUALES));

        List<ResultadoNexoUnificado> nexos = construirNexos(relaciones, abonadosPorClave);
        // Bridges are counted before trimming, so this figure covers every nexo derived from the
        // loaded pairs, not only the visible ones.
        long puentes = nexos.stream()
                .filter(ResultadoNexoUnificado::isPuenteEntreAbonadosSeleccionados)
                .count();
        salida.setPuentesEntreAbonadosSeleccionados(puentes);
        salida.setNexos(recortar(nexos, MAX_NEXOS_VISUALES));

        // Entities and pairs are compared with their SQL totals, while contacts and nexos are
        // compared with their caps before recortar trims them.
        salida.setResultadosVisualesTruncados(
                totalEntidades > entidades.size()
                        || totalRelaciones > relaciones.size()
                        || comunes.size() > MAX_CONTACTOS_VISUALES
                        || exclusivos.size() > MAX_CONTACTOS_VISUALES
                        || nexos.size() > MAX_NEXOS_VISUALES);
        return salida;
    }

    /**
     * UNION ALL counts a row once for each side it fills, e.g. rows (X,Y,repo 0) and (X,Z,repo 1)
     * give X two appearances, one general and one other. GROUP_CONCAT DISTINCT only sees id_fuente
     * of repo 1 rows because the CASE yields NULL otherwise. MIN(visible) keeps the
     * lexicographically smallest display text, and MIN/MAX(momento) compare the ISO text written
     * by LocalDateTime.toString.
     */
    private List<ResultadoEntidadObservadaUnificada> cargarEntidades(Connection con,
                                                                     Map<String, List<EntidadAnalitica>> abonadosPorClave) throws SQLException {
        String sql = "SELECT clave,MIN(visible) AS visible,COUNT(*) AS apariciones," +
                "SUM(CASE WHEN repo=0 THEN 1 ELSE 0 END) AS general," +
                "SUM(CASE WHEN repo=1 THEN 1 ELSE 0 END) AS otras," +
                "MIN(momento) AS primera,MAX(momento) AS ultima," +
                "GROUP_CONCAT(DISTINCT CASE WHEN repo=1 THEN id_fuente END) AS fuentes " +
                "FROM (" +
                "SELECT a AS clave,visible_a AS visible,repo,momento,id_fuente " +
                "FROM tmp_beldelor_relacional WHERE a<>'' " +
                "UNION ALL " +
                "SELECT b AS clave,visible_b AS visible,repo,momento,id_fuente " +
                "FROM tmp_beldelor_relacional WHERE b IS NOT NULL AND b<>''" +
                ") GROUP BY clave ORDER BY apariciones DESC,clave LIMIT " + MAX_ENTIDADES_VISUALES;
        List<ResultadoEntidadObservadaUnificada> salida = new ArrayList<>();
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String clave = limpiar(rs.getString("clave"));
                ResultadoEntidadObservadaUnificada dto = new ResultadoEntidadObservadaUnificada();
                dto.setClaveNormalizada(clave);
                // The displayed number is the key without any prefix up to its first colon; see
                // mostrarClave.
                dto.setNumeroVisible(mostrarClave(clave));
                dto.setEtiquetaVisible(etiqueta(clave, rs.getString("visible"), abonadosPorClave));
                // Attaches the subscriber ids of every selected entity that carries this key.
                List<EntidadAnalitica> conocidas = abonadosPorClave.get(clave);
                if (conocidas != null) {
                    for (EntidadAnalitica e : conocidas) {
                        if (e != null) {
                            dto.agregarIdAbonadoSeleccionado(e.getIdAbonado());
                        }
                    }
                }
                dto.setApariciones(rs.getLong("apariciones"));
                dto.setRegistrosLlamadasSmsGprs(rs.getLong("general"));
                dto.setRegistrosOtrasFuentes(rs.getLong("otras"));
                // parseFecha turns the text back into a LocalDateTime, and yields null for NULL or
                // unparsable text.
                dto.setPrimera(parseFecha(rs.getString("primera")));
                dto.setUltima(parseFecha(rs.getString("ultima")));
                agregarFuentes(dto, rs.getString("fuentes"));
                salida.add(dto);
            }
        }
        return salida;
    }

    /**
     * Aggregates one row per (a,b) pair, capped and ordered by record count. dir_ab counts rows
     * where a was the origin and dir_ba rows where b was. muestra_general is the smallest general
     * event id, and muestra_otras zero-pads source id, record id and order to 20 digits each, so
     * the text MIN picks the smallest source, then record, then order, e.g. source 7, record 12
     * and order 0 sort as numbers would.
     */
    private List<ResultadoRelacionDirectaUnificada> cargarRelaciones(Connection con,
                                                                     Map<String, List<EntidadAnalitica>> abonadosPorClave,
                                                                     Map<String, ContextoDireccionalRelacionesUnificadas.Conteo> direcciones) throws SQLException {
        String sql = "SELECT a,b,MIN(visible_a) AS va,MIN(visible_b) AS vb," +
                "COUNT(*) AS registros," +
                "SUM(CASE WHEN repo=0 THEN 1 ELSE 0 END) AS general," +
                "SUM(CASE WHEN repo=1 THEN 1 ELSE 0 END) AS otras," +
                "SUM(CASE WHEN tipo='LLAMADA' THEN 1 ELSE 0 END) AS llamadas," +
                "SUM(CASE WHEN tipo='SMS' THEN 1 ELSE 0 END) AS sms," +
                "SUM(CASE WHEN tipo='GPRS' THEN 1 ELSE 0 END) AS gprs," +
                "SUM(CASE WHEN tipo NOT IN ('LLAMADA','SMS','GPRS') THEN 1 ELSE 0 END) AS otros," +
                "SUM(CASE WHEN sentido=1 THEN 1 ELSE 0 END) AS dir_ab," +
                "SUM(CASE WHEN sentido=-1 THEN 1 ELSE 0 END) AS dir_ba," +
                "MIN(momento) AS primera,MAX(momento) AS ultima," +
                "GROUP_CONCAT(DISTINCT CASE WHEN repo=1 THEN id_fuente END) AS fuentes," +
                "MIN(CASE WHEN repo=0 AND id_evento IS NOT NULL THEN id_evento END) AS muestra_general," +
                "MIN(CASE WHEN repo=1 AND id_fuente IS NOT NULL AND id_registro IS NOT NULL " +
                "THEN printf('%020d|%020d|%020d',id_fuente,id_registro,orden) END) AS muestra_otras " +
                "FROM tmp_beldelor_relacional WHERE b IS NOT NULL AND b<>'' " +
                "GROUP BY a,b ORDER BY registros DESC,a,b LIMIT " + MAX_RELACIONES_VISUALES;
        List<ResultadoRelacionDirectaUnificada> salida = new ArrayList<>();
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String a = limpiar(rs.getString("a"));
                String b = limpiar(rs.getString("b"));
                ResultadoRelacionDirectaUnificada dto = new ResultadoRelacionDirectaUnificada();
                dto.setClaveA(a);
                dto.setClaveB(b);
                dto.setEntidadA(etiqueta(a, rs.getString("va"), abonadosPorClave));
                dto.setEntidadB(etiqueta(b, rs.getString("vb"), abonadosPorClave));
                dto.setRegistros(rs.getLong("registros"));
                dto.setRegistrosLlamadasSmsGprs(rs.getLong("general"));
                dto.setRegistrosOtrasFuentes(rs.getLong("otras"));
                dto.setLlamadas(rs.getLong("llamadas"));
                dto.setSms(rs.getLong("sms"));
                dto.setGprs(rs.getLong("gprs"));
                dto.setOtros(rs.getLong("otros"));
                // Each count is keyed by clavePar of the already ordered pair, so the order of a
                // and b matches the order in the table.
                if (direcciones != null) {
                    direcciones.put(ContextoDireccionalRelacionesUnificadas.clavePar(a, b),
                            new ContextoDireccionalRelacionesUnificadas.Conteo(
                                    rs.getLong("dir_ab"), rs.getLong("dir_ba")));
                }
                dto.setPrimera(parseFecha(rs.getString("primera")));
                dto.setUltima(parseFecha(rs.getString("ultima")));
                agregarFuentes(dto, rs.getString("fuentes"));
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing sample apart
                // from a real id.
                long idEvento = rs.getLong("muestra_general");
                if (!rs.wasNull() && idEvento > 0L) {
                    dto.agregarEvidenciaMuestra(refGeneral(idEvento), MAX_EVIDENCIAS);
                }
                // parseRefOtras yields null when no repo 1 row of the pair had both a source id
                // and a record id.
                ReferenciaRegistroAnalitico otra = parseRefOtras(rs.getString("muestra_otras"));
                dto.agregarEvidenciaMuestra(otra, MAX_EVIDENCIAS);
                salida.add(dto);
            }
        }
        return salida;
    }

    /**
     * A pair where exactly one side is a selected subscriber key makes the other side a contact of
     * the entities behind that key. Pairs where both sides or neither side are selected are
     * skipped, and an empty index gives an empty map.
     */
    private Map<String, ContactoAc> construirContactos(List<ResultadoRelacionDirectaUnificada> relaciones,
                                                       Map<String, List<EntidadAnalitica>> abonadosPorClave) {
        LinkedHashMap<String, ContactoAc> salida = new LinkedHashMap<>();
        if (relaciones == null || abonadosPorClave.isEmpty()) {
            return salida;
        }
        for (ResultadoRelacionDirectaUnificada r : relaciones) {
            List<EntidadAnalitica> aSel = abonadosPorClave.get(r.getClaveA());
            List<EntidadAnalitica> bSel = abonadosPorClave.get(r.getClaveB());
            boolean a = aSel != null && !aSel.isEmpty();
            boolean b = bSel != null && !bSel.isEmpty();
            if (a && !b) {
                registrarContacto(salida, r.getClaveB(), r.getEntidadB(), aSel, r);
            }
            if (b && !a) {
                registrarContacto(salida, r.getClaveA(), r.getEntidadA(), bSel, r);
            }
        }
        return salida;
    }

    /**
     * The display text of the first relation that creates the contact is kept, and every non-null
     * owning entity registers the relation.
     */
    private void registrarContacto(Map<String, ContactoAc> salida,
                                   String clave,
                                   String visible,
                                   List<EntidadAnalitica> propietarios,
                                   ResultadoRelacionDirectaUnificada r) {
        ContactoAc ac = salida.computeIfAbsent(clave, k -> new ContactoAc(k, visible));
        for (EntidadAnalitica e : propietarios) {
            if (e != null) {
                ac.registrar(e, r);
            }
        }
    }

    /**
     * Each loaded pair adds one to the degree of both of its keys. Because GROUP BY a,b makes
     * pairs unique, the degree equals the number of distinct neighbours among loaded pairs, and
     * only keys with a degree of at least 2 become nexos. The sort puts bridges first (the Boolean
     * order is reversed so true comes first), then higher degree, then more records.
     */
    private List<ResultadoNexoUnificado> construirNexos(List<ResultadoRelacionDirectaUnificada> relaciones,
                                                        Map<String, List<EntidadAnalitica>> abonadosPorClave) {
        LinkedHashMap<String, NexoAc> mapa = new LinkedHashMap<>();
        if (relaciones != null) {
            for (ResultadoRelacionDirectaUnificada r : relaciones) {
                mapa.computeIfAbsent(r.getClaveA(), k -> new NexoAc(k, r.getEntidadA()))
                        .registrar(r, r.getClaveB(), abonadosPorClave);
                mapa.computeIfAbsent(r.getClaveB(), k -> new NexoAc(k, r.getEntidadB()))
                        .registrar(r, r.getClaveA(), abonadosPorClave);
            }
        }
        List<ResultadoNexoUnificado> salida = new ArrayList<>();
        for (NexoAc ac : mapa.values()) {
            if (ac.grado >= 2) {
                salida.add(ac.construir());
            }
        }
        salida.sort(Comparator.comparing(ResultadoNexoUnificado::isPuenteEntreAbonadosSeleccionados)
                .reversed()
                .thenComparing(Comparator.comparingInt(ResultadoNexoUnificado::getConexionesDistintas)
                        .reversed())
                .thenComparing(Comparator.comparingLong(ResultadoNexoUnificado::getRegistrosRelacionados)
                        .reversed()));
        return salida;
    }

    /**
     * A missing row or a negative value both give 0.
     */
    private long escalarLong(Connection con, String sql) throws SQLException {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? Math.max(0L, rs.getLong(1)) : 0L;
        }
    }

    /**
     * Prefers the normalized number and falls back to the raw one, then normalizes both. A lone
     * destination is moved into a, equal keys make a single-party row, and otherwise the keys are
     * swapped so that a is less than b. This makes (X,Y) and (Y,X) aggregate together, e.g. origin
     * B2 and destination A1 become a=A1 and b=B2 with sentido -1 for a call.
     */
    private FilaRelacional resolver(RegistroAnaliticoUnificado registro) {
        if (registro == null) {
            return null;
        }
        String numeroA = numeroPreferido(registro.getOrigenNormalizado(), registro.getNumeroA());
        String numeroB = numeroPreferido(registro.getDestinoNormalizado(), registro.getNumeroB());
        String claveA = normalizar(numeroA);
        String claveB = normalizar(numeroB);
        // Keys are captured before any move or swap so that the direction can be recovered
        // afterwards.
        String origenOriginal = claveA;
        String destinoOriginal = claveB;
        if (claveA.isEmpty() && claveB.isEmpty()) {
            return null;
        }
        if (claveA.isEmpty()) {
            claveA = claveB;
            numeroA = numeroB;
            claveB = "";
            numeroB = "";
        }
        if (claveA.equals(claveB)) {
            claveB = "";
            numeroB = "";
        } else if (!claveB.isEmpty() && claveA.compareTo(claveB) > 0) {
            String tk = claveA; claveA = claveB; claveB = tk;
            String tv = numeroA; numeroA = numeroB; numeroB = tv;
        }

        FilaRelacional f = new FilaRelacional();
        f.a = claveA;
        f.b = claveB;
        f.visibleA = limpiar(numeroA);
        f.visibleB = limpiar(numeroB);
        // Any source other than OTRAS_FUENTES, including null, is stored as repo 0.
        f.repo = registro.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES ? 1 : 0;
        TipoEventoAnalisis tipo = registro.getTipoAnalitico();
        f.tipo = tipo == null ? "OTRO" : tipo.name();
        // A direction is only recorded for calls and SMS that have two different keys; every other
        // row keeps sentido 0.
        if ((tipo == TipoEventoAnalisis.LLAMADA || tipo == TipoEventoAnalisis.SMS)
                && !origenOriginal.isEmpty() && !destinoOriginal.isEmpty()
                && !origenOriginal.equals(destinoOriginal)) {
            if (f.a.equals(origenOriginal) && f.b.equals(destinoOriginal)) {
                f.sentido = 1;
            } else if (f.a.equals(destinoOriginal) && f.b.equals(origenOriginal)) {
                f.sentido = -1;
            }
        }
        f.momento = registro.getMomentoTemporal() == null
                ? null : registro.getMomentoTemporal().toString();
        // Null or non-positive ids become 0, and bind writes 0 as SQL NULL.
        f.idEvento = valorLong(registro.getIdEvento());
        f.idFuente = valorLong(registro.getIdFuenteOtra());
        f.idRegistro = valorLong(registro.getIdRegistroOtraFuente());
        f.orden = registro.getOrden();
        return f;
    }

    /**
     * An empty b or visibleB is bound as NULL, which is what the b IS NOT NULL filters in the
     * queries rely on; an empty visibleA stays an empty string because the column allows it.
     */
    private void bind(PreparedStatement ps, FilaRelacional f) throws SQLException {
        ps.setString(1, f.a);
        if (f.b.isEmpty()) ps.setNull(2, Types.VARCHAR); else ps.setString(2, f.b);
        ps.setString(3, f.visibleA);
        if (f.visibleB.isEmpty()) ps.setNull(4, Types.VARCHAR); else ps.setString(4, f.visibleB);
        ps.setInt(5, f.repo);
        ps.setString(6, f.tipo);
        if (f.momento == null) ps.setNull(7, Types.VARCHAR); else ps.setString(7, f.momento);
        if (f.idEvento <= 0L) ps.setNull(8, Types.BIGINT); else ps.setLong(8, f.idEvento);
        if (f.idFuente <= 0L) ps.setNull(9, Types.BIGINT); else ps.setLong(9, f.idFuente);
        if (f.idRegistro <= 0L) ps.setNull(10, Types.BIGINT); else ps.setLong(10, f.idRegistro);
        ps.setLong(11, f.orden);
        ps.setInt(12, f.sentido);
    }

    /**
     * Skips null entities and ids of zero or less. Stored numeric keys are only trimmed and
     * upper-cased, while the main number also goes through the normalizer. The LinkedHashSet adds
     * an entity once per distinct key even if the main number repeats a stored key.
     */
    private Map<String, List<EntidadAnalitica>> construirIndiceAbonados(Collection<EntidadAnalitica> entidades) {
        Map<String, List<EntidadAnalitica>> indice = new HashMap<>();
        if (entidades == null) {
            return indice;
        }
        for (EntidadAnalitica e : entidades) {
            if (e == null || e.getIdAbonado() <= 0L) {
                continue;
            }
            LinkedHashSet<String> claves = new LinkedHashSet<>();
            for (String k : e.getClavesNumericas()) {
                String n = normalizarClavePersistida(k);
                if (!n.isEmpty()) claves.add(n);
            }
            String principal = normalizar(e.getNumeroPrincipal());
            if (!principal.isEmpty()) claves.add(principal);
            for (String k : claves) {
                indice.computeIfAbsent(k, x -> new ArrayList<>()).add(e);
            }
        }
        return indice;
    }

    /**
     * A key owned by selected entities is shown as their distinct labels joined with " / ";
     * otherwise the stored display text is used, and if that is empty the key without its prefix.
     */
    private String etiqueta(String clave, String visible, Map<String, List<EntidadAnalitica>> indice) {
        List<EntidadAnalitica> conocidas = indice.get(clave);
        if (conocidas != null && !conocidas.isEmpty()) {
            LinkedHashSet<String> etiquetas = new LinkedHashSet<>();
            for (EntidadAnalitica e : conocidas) {
                if (e != null) {
                    etiquetas.add(e.getEtiquetaVisible());
                }
            }
            if (!etiquetas.isEmpty()) {
                return String.join(" / ", etiquetas);
            }
        }
        String v = limpiar(visible);
        return v.isEmpty() ? mostrarClave(clave) : v;
    }

    /**
     * Pieces that fail to parse, such as empty ones, are skipped one by one without aborting the
     * rest.
     */
    private void agregarFuentes(ResultadoEntidadObservadaUnificada dto, String csv) {
        if (dto == null || csv == null) return;
        for (String s : csv.split(",")) {
            try { dto.agregarIdFuenteOtra(Long.parseLong(s.trim())); }
            catch (Exception ignored) { }
        }
    }

    private void agregarFuentes(ResultadoRelacionDirectaUnificada dto, String csv) {
        if (dto == null || csv == null) return;
        for (String s : csv.split(",")) {
            try { dto.agregarIdFuenteOtra(Long.parseLong(s.trim())); }
            catch (Exception ignored) { }
        }
    }

    private ReferenciaRegistroAnalitico refGeneral(long idEvento) {
        if (idEvento <= 0L) return null;
        ReferenciaRegistroAnalitico r = new ReferenciaRegistroAnalitico();
        r.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        r.setIdEvento(idEvento);
        r.setClaveTrazabilidad("LLAMADAS_SMS_GPRS:" + idEvento);
        r.setDescripcionFuente("LLAMADAS, SMS Y GPRS");
        return r;
    }

    /**
     * Expects the source|record|order text built by the relation query; a value with fewer than
     * three parts or a non-numeric part gives null, and the leading zeros from the padding parse
     * normally.
     */
    private ReferenciaRegistroAnalitico parseRefOtras(String token) {
        String t = limpiar(token);
        if (t.isEmpty()) return null;
        String[] p = t.split("\\|");
        if (p.length < 3) return null;
        try {
            long idFuente = Long.parseLong(p[0]);
            long idRegistro = Long.parseLong(p[1]);
            long orden = Long.parseLong(p[2]);
            ReferenciaRegistroAnalitico r = new ReferenciaRegistroAnalitico();
            r.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
            r.setIdFuenteOtra(idFuente);
            r.setIdRegistroOtraFuente(idRegistro);
            r.setOrden(orden);
            r.setClaveTrazabilidad("OTRAS_FUENTES:" + idFuente + ":" + idRegistro);
            r.setDescripcionFuente("OTRAS FUENTES #" + idFuente);
            return r;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private LocalDateTime parseFecha(String valor) {
        String v = limpiar(valor);
        if (v.isEmpty()) return null;
        try { return LocalDateTime.parse(v); }
        catch (Exception ex) { return null; }
    }

    /**
     * A blank normalized value falls back to the trimmed original.
     */
    private String numeroPreferido(String normalizado, String original) {
        String n = limpiar(normalizado);
        return n.isEmpty() ? limpiar(original) : n;
    }

    /**
     * Runs the normalizer and then trims and upper-cases with Locale.ROOT, so record keys compare
     * equal to stored keys, which get the same trim and upper-casing.
     */
    private String normalizar(String valor) {
        return normalizarClavePersistida(normalizador.normalizar(valor));
    }

    private String normalizarClavePersistida(String valor) {
        return limpiar(valor).toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the text after the first colon, e.g. "TEL:123" gives "123"; a colon at the very end
     * returns the whole value.
     */
    private static String mostrarClave(String clave) {
        String v = limpiar(clave);
        int p = v.indexOf(':');
        return p >= 0 && p + 1 < v.length() ? v.substring(p + 1) : v;
    }

    /**
     * Null and negative values both become 0.
     */
    private static long valorLong(Long v) {
        return v == null ? 0L : Math.max(0L, v.longValue());
    }

    private static String limpiar(String v) { return v == null ? "" : v.trim(); }

    /**
     * Returns a new list with at most max elements from the front; a negative max gives an empty
     * list.
     */
    private static <T> List<T> recortar(List<T> origen, int max) {
        if (origen == null || origen.isEmpty()) return new ArrayList<>();
        return new ArrayList<>(origen.subList(0, Math.min(origen.size(), Math.max(0, max))));
    }

    /**
     * Mutable holder for one table row; the string fields default to empty so that bind never
     * receives null for keys or display text.
     */
    private static final class FilaRelacional {
        String a = "";
        String b = "";
        String visibleA = "";
        String visibleB = "";
        int repo;
        String tipo = "OTRO";
        String momento;
        long idEvento;
        long idFuente;
        long idRegistro;
        long orden;
        int sentido;
    }

    /**
     * Unchecked wrapper that lets incorporar report SQL failures through the traversal callback.
     */
    private static final class FalloSqlTemporal extends RuntimeException {
        final SQLException sql;

        FalloSqlTemporal(SQLException sql) {
            super(sql);
            this.sql = sql;
        }
    }

    /**
     * Accumulates one contact across every loaded pair that links it to selected subscribers.
     */
    private static final class ContactoAc {
        final String clave;
        final String visible;
        /**
         * Keyed by subscriber id, so two entities with the same id count as one owner, kept in
         * order of first appearance.
         */
        final LinkedHashMap<Long, EntidadAnalitica> propietarios = new LinkedHashMap<>();
        final LinkedHashSet<String> relaciones = new LinkedHashSet<>();
        long registros;
        long general;
        long otras;
        long llamadas;
        long sms;
        LocalDateTime primera;
        LocalDateTime ultima;
        ReferenciaRegistroAnalitico muestra;

        ContactoAc(String clave, String visible) {
            this.clave = clave;
            this.visible = visible;
        }

        void registrar(EntidadAnalitica e, ResultadoRelacionDirectaUnificada r) {
            propietarios.putIfAbsent(e.getIdAbonado(), e);
            // The same pair is registered once per owning entity, so counts are added only on the
            // first call. Owners are still collected each time, e.g. a pair whose selected key
            // belongs to two entities adds its records once but yields two owners and so a common
            // contact.
            String k = r.getClaveA() + "\0" + r.getClaveB();
            if (!relaciones.add(k)) return;
            registros += r.getRegistros();
            general += r.getRegistrosLlamadasSmsGprs();
            otras += r.getRegistrosOtrasFuentes();
            llamadas += r.getLlamadas();
            sms += r.getSms();
            if (r.getPrimera() != null && (primera == null || r.getPrimera().isBefore(primera))) {
                primera = r.getPrimera();
            }
            if (r.getUltima() != null && (ultima == null || r.getUltima().isAfter(ultima))) {
                ultima = r.getUltima();
            }
            // The sample is the first evidence of the first registered pair that has any.
            if (muestra == null && !r.getEvidenciasMuestra().isEmpty()) {
                muestra = r.getEvidenciasMuestra().get(0);
            }
        }

        ResultadoContactoUnificado construir() {
            ResultadoContactoUnificado d = new ResultadoContactoUnificado();
            d.setClaveContacto(clave);
            d.setContactoVisible(visible);
            d.setRegistros(registros);
            d.setRegistrosLlamadasSmsGprs(general);
            d.setRegistrosOtrasFuentes(otras);
            d.setLlamadas(llamadas);
            d.setSms(sms);
            d.setPrimera(primera);
            d.setUltima(ultima);
            for (EntidadAnalitica e : propietarios.values()) {
                d.agregarIdAbonado(e.getIdAbonado());
                d.agregarAbonadoVisible(e.getEtiquetaVisible());
            }
            d.agregarEvidenciaMuestra(muestra, MAX_EVIDENCIAS);
            return d;
        }
    }

    /**
     * Accumulates one key's degree, record counts and selected neighbours across the loaded pairs.
     */
    private static final class NexoAc {
        final String clave;
        final String visible;
        int grado;
        long registros;
        long general;
        long otras;
        final Set<Long> abonadosVecinos = new LinkedHashSet<>();

        NexoAc(String clave, String visible) {
            this.clave = clave;
            this.visible = visible;
        }

        void registrar(ResultadoRelacionDirectaUnificada r,
                       String vecino,
                       Map<String, List<EntidadAnalitica>> idx) {
            // Incremented once per call without deduplication, which relies on each (a,b) pair
            // occurring only once in the list.
            grado++;
            registros += r.getRegistros();
            general += r.getRegistrosLlamadasSmsGprs();
            otras += r.getRegistrosOtrasFuentes();
            // A nexo becomes a bridge when its neighbours belong to at least two distinct selected
            // subscriber ids.
            List<EntidadAnalitica> es = idx.get(vecino);
            if (es != null) {
                for (EntidadAnalitica e : es) {
                    if (e != null) abonadosVecinos.add(e.getIdAbonado());
                }
            }
        }

        ResultadoNexoUnificado construir() {
            ResultadoNexoUnificado d = new ResultadoNexoUnificado();
            d.setClaveEntidad(clave);
            d.setEntidadVisible(visible);
            d.setConexionesDistintas(grado);
            d.setRegistrosRelacionados(registros);
            d.setRegistrosLlamadasSmsGprs(general);
            d.setRegistrosOtrasFuentes(otras);
            d.setAbonadosSeleccionadosConectados(abonadosVecinos.size());
            d.setPuenteEntreAbonadosSeleccionados(abonadosVecinos.size() >= 2);
            return d;
        }
    }
}
