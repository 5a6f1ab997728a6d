/*
 * Streams read-only analysis data from the SQLite database to caller-supplied consumers, one row
 * at a time, and never writes. Each public method follows the same steps. It validates the
 * consumer and normalises the id lists. It decides which branches to read: call events in
 * eventos_celda, other-source records, or both joined with UNION ALL. It builds SQL with one
 * placeholder per id and opens a connection with a busy timeout. It binds ids in placeholder order
 * and maps each row for the consumer. A consumer returning false stops the cursor and makes the
 * method return false. Technical detail columns and the other-source branch are included only when
 * schema probes find the needed tables and columns. SQL errors surface as RuntimeException.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.Analisis.ConsumidorObservacionEspacialUnificada;
import Modelo.Analisis.ConsumidorObservacionTemporalUnificada;
import Modelo.Analisis.ConsumidorRegistroAnalitico;
import Modelo.Analisis.MetadatosObservacionTemporalUnificada;
import Modelo.Analisis.MetadatosTimelineObservacionTemporalUnificada;
import Modelo.Analisis.ObservacionEspacialUnificada;
import Modelo.Analisis.ObservacionTemporalUnificada;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * DAO de lectura para el análisis unificado.
 *
 * Cardinalidad:
 * - Registros analíticos: fila por evento/registro real;
 * - Observaciones temporales: fila por abonado relacionado con un evento
 *   generado por LLAMADAS, SMS o GPRS.
 *
 * Impacto: no modifica GENERAL, ABONADOS ni OTRAS FUENTES. Si una base no posee
 * el detalle técnico universal, el análisis continúa con los datos consolidados
 * disponibles en eventos_celda e importaciones.
 */
public class AnalisisUnificadoDAO {

    /**
     * Delegates with incluirSinAsignar set to false, so only events linked to at least one given
     * abonado are read; a null or all-invalid id list then returns true without opening a
     * connection.
     */
    public boolean recorrerLlamadasSmsGprs(Collection<Long> idsAbonados,
                                           ConsumidorRegistroAnalitico consumidor) {
        return recorrerLlamadasSmsGprs(idsAbonados, false, consumidor);
    }

    /**
     * Emits one RegistroAnaliticoUnificado per event, ordered by orden and then id_evento, and
     * returns false only when the consumer rejects a record.
     */
    public boolean recorrerLlamadasSmsGprs(Collection<Long> idsAbonados,
                                           boolean incluirSinAsignar,
                                           ConsumidorRegistroAnalitico consumidor) {
        // The same deduplicated set sizes the placeholders and drives the binding loop, so their
        // order and count stay in step; ids are normalised before the consumer check, which still
        // throws on null.
        LinkedHashSet<Long> ids = normalizarIds(idsAbonados);
        if (consumidor == null) {
            throw new IllegalArgumentException("El consumidor es obligatorio.");
        }
        // With no valid abonado and no request for unassigned events, no row could match, so
        // success is reported without touching the database.
        if (ids.isEmpty() && !incluirSinAsignar) return true;

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLectura(con);
            // The probe decides both the technical select columns and the detail join; they must
            // change together because the detail variant of the select refers to alias d.
            boolean hayDetalleUniversal = existeDetalleTecnicoUniversal(con);

            // MAX reduces the possibly several detail rows joined to one event to a single value
            // per column once GROUP BY collapses the event; without detail the four columns are
            // empty strings, so the mapper always finds them.
            String candidato = hayDetalleUniversal
                    ? "MAX(d.abonado_fuente) AS abonado_tecnico,MAX(d.imsi) AS imsi,MAX(d.imei) AS imei,MAX(d.ip) AS ip,"
                    : "'' AS abonado_tecnico,'' AS imsi,'' AS imei,'' AS ip,";

            String joinDetalle = hayDetalleUniversal
                    ? "LEFT JOIN detalle_importacion_universal d ON d.id_importacion=e.id_importacion AND d.fila_origen=e.fila_origen_importacion "
                    : "";

            String joinAbonados;
            String filtro;
            String idsAbonadosSql;

            if (!ids.isEmpty()) {
                // The abonado filter sits in the ON clause of a LEFT JOIN, so every event is
                // joined but ea.id_abonado stays NULL unless a selected abonado is linked; for ids
                // {3,5} the clause reads IN (?,?).
                joinAbonados = "LEFT JOIN evento_abonado ea ON ea.id_evento=e.id_evento AND ea.id_abonado IN ("
                        + marcadores(ids.size()) + ") ";
                // The WHERE keeps events matched to a selected abonado; with incluirSinAsignar it
                // also keeps events that have no evento_abonado row at all, while events linked
                // only to unselected abonados are still dropped.
                filtro = "WHERE (ea.id_abonado IS NOT NULL"
                        + (incluirSinAsignar
                        ? " OR NOT EXISTS (SELECT 1 FROM evento_abonado ean WHERE ean.id_evento=e.id_evento)"
                        : "")
                        + ") ";
                // Yields the selected abonados linked to the event as text such as "3,5", later
                // parsed by agregarIdsCsv; an event kept only as unassigned produces NULL here.
                idsAbonadosSql = "GROUP_CONCAT(DISTINCT ea.id_abonado)";
            } else {
                joinAbonados = "";
                // Reached only when incluirSinAsignar is true and no valid id was given: only
                // events without any abonado link are read, and the statement has no placeholders.
                filtro = "WHERE NOT EXISTS (SELECT 1 FROM evento_abonado ean WHERE ean.id_evento=e.id_evento) ";
                idsAbonadosSql = "''";
            }

            // GROUP BY e.id_evento gives one row per event even when several abonado, import or
            // detail rows join to it; import columns go through MAX for the same reason, and
            // procedencias repeats the import source type.
            String sql = "SELECT "
                    + "e.id_evento,e.orden,e.id_celda,e.calle,e.nro,e.localidad,e.provincia,"
                    + "e.latitud,e.longitud,e.azimut,e.radio_cobertura,e.apertura,"
                    + "e.origen,e.destino,e.inicio,e.fin,e.modo_operacion,"
                    + "e.id_importacion AS id_importacion_origen,"
                    + "e.fila_origen_importacion AS fila_origen_importacion,"
                    + candidato
                    + "MAX(i.nombre_archivo) AS nombre_archivo_importacion,"
                    + "MAX(i.hash_archivo) AS hash_archivo_importacion,"
                    + "MAX(i.tipo_fuente) AS tipo_fuente_importacion,"
                    + "MAX(i.fecha_importacion) AS fecha_importacion_general,"
                    + idsAbonadosSql
                    + " AS ids_abonados,"
                    + "MAX(i.tipo_fuente) AS procedencias "
                    + "FROM eventos_celda e "
                    + joinAbonados
                    + "LEFT JOIN importaciones i ON i.id_importacion=e.id_importacion "
                    + joinDetalle
                    + filtro
                    + "GROUP BY e.id_evento "
                    + "ORDER BY e.orden,e.id_evento;";

            try (PreparedStatement ps = con.prepareStatement(sql)) {
                // Hints the driver to fetch rows in blocks of 2048 instead of loading the whole
                // result at once.
                ps.setFetchSize(2048);
                int p = 1;
                // Binds one value per placeholder in set order; with an empty set nothing is
                // bound, matching the placeholder-free SQL of the unassigned-only case.
                for (Long id : ids) ps.setLong(p++, id);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Returning from inside the nested try-with-resources still closes the
                        // result set, statement and connection; false tells the caller the
                        // consumer ended the walk early.
                        if (!consumidor.aceptar(mapearLlamadas(rs))) return false;
                    }
                }
            }
            return true;
        } catch (SQLException ex) {
            // Any SQL failure, including a missing eventos_celda table, is rethrown unchecked with
            // the original exception as cause.
            throw new RuntimeException("No se pudo recorrer LLAMADAS, SMS Y GPRS para el análisis unificado.", ex);
        }
    }

    /**
     * Emits one record per row of registros_otras_fuentes whose source exists in otras_fuentes,
     * either for the given source ids or, with todasLasFuentes, for every source.
     */
    public boolean recorrerOtrasFuentes(Collection<Long> idsFuentes,
                                        boolean todasLasFuentes,
                                        ConsumidorRegistroAnalitico consumidor) {
        if (consumidor == null) {
            throw new IllegalArgumentException("El consumidor es obligatorio.");
        }
        // The schema check runs on its own connection before the ids are examined; a database
        // without the other-source tables yields true with no records rather than an error.
        if (!esquemaOtrasFuentesDisponible()) return true;

        LinkedHashSet<Long> ids = normalizarIds(idsFuentes);
        // Without the all-sources flag, an empty or all-invalid id list cannot match anything, so
        // nothing is read.
        if (!todasLasFuentes && ids.isEmpty()) return true;

        // The SQL is fixed before connecting; its placeholder count equals ids.size() only when
        // filtering by source.
        String sql = construirSqlOtrasFuentes(todasLasFuentes, ids.size());
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLectura(con);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setFetchSize(2048);
                // In all-sources mode the SQL has no WHERE and no placeholders, so any ids passed
                // are ignored and nothing is bound.
                if (!todasLasFuentes) {
                    int p = 1;
                    for (Long id : ids) ps.setLong(p++, id);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (!consumidor.aceptar(mapearOtras(rs))) return false;
                    }
                }
            }
            return true;
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo recorrer OTRAS FUENTES para el análisis unificado.", ex);
        }
    }

    /**
     * The INNER JOIN drops records whose source row is absent; ordering by id_fuente, orden and
     * id_registro groups records per source and keeps their stored order inside each.
     */
    private String construirSqlOtrasFuentes(boolean todasLasFuentes, int cantidadIds) {
        // Math.max keeps a negative count from reaching marcadores; the only caller passes a
        // positive count whenever filtering.
        String where = todasLasFuentes
                ? ""
                : "WHERE r.id_fuente IN (" + marcadores(Math.max(0, cantidadIds)) + ") ";

        return "SELECT "
                + "r.id_registro,r.id_fuente,r.orden,r.fecha_hora,r.nro_a,"
                + "r.direccion_evento,r.nro_b,r.origen_normalizado,r.destino_normalizado,"
                + "r.duracion_volumen,r.imsi,r.imei,r.ip,r.tipo_trafico,r.estado_sms,"
                + "r.celda,r.direccion_celda,r.localidad,r.provincia,r.latitud,r.longitud,"
                + "r.radio_cobertura,r.azimut,r.apertura_horizontal,"
                + "f.tipo_fuente,f.criterio,f.valor_consultado,f.nombre_archivo,f.formato_origen "
                + "FROM registros_otras_fuentes r "
                + "INNER JOIN otras_fuentes f ON f.id_fuente=r.id_fuente "
                + where
                + "ORDER BY r.id_fuente,r.orden,r.id_registro;";
    }

    /**
     * Delegates with incluirSinAsignar set to false, so unassigned call events are never part of
     * the merged cursor.
     */
    public boolean recorrerRegistrosCronologicos(Collection<Long> idsAbonados,
                                                 boolean incluirLlamadasSmsGprs,
                                                 Collection<Long> idsFuentes,
                                                 boolean incluirOtrasFuentes,
                                                 boolean todasLasFuentes,
                                                 ConsumidorRegistroAnalitico consumidor) {
        return recorrerRegistrosCronologicos(idsAbonados, false, incluirLlamadasSmsGprs,
                idsFuentes, incluirOtrasFuentes, todasLasFuentes, consumidor);
    }

    /**
     * Merges call events and other-source records into one cursor sorted by a normalised date key;
     * each row becomes a RegistroAnaliticoUnificado whose origin comes from the origen_datos
     * literal.
     */
    public boolean recorrerRegistrosCronologicos(Collection<Long> idsAbonados,
                                                 boolean incluirSinAsignar,
                                                 boolean incluirLlamadasSmsGprs,
                                                 Collection<Long> idsFuentes,
                                                 boolean incluirOtrasFuentes,
                                                 boolean todasLasFuentes,
                                                 ConsumidorRegistroAnalitico consumidor) {
        if (consumidor == null) {
            throw new IllegalArgumentException("El consumidor cronológico del universo es obligatorio.");
        }

        LinkedHashSet<Long> abonados = normalizarIds(idsAbonados);
        LinkedHashSet<Long> fuentes = normalizarIds(idsFuentes);
        // Call events are read only if requested and either some abonado is given or unassigned
        // events are wanted; the other-source schema probe is the last operand, so it runs only
        // when the other conditions already hold.
        boolean leerGeneral = incluirLlamadasSmsGprs && (!abonados.isEmpty() || incluirSinAsignar);
        boolean leerOtras = incluirOtrasFuentes
                && (todasLasFuentes || !fuentes.isEmpty())
                && esquemaOtrasFuentesDisponible();

        // Neither branch selected means the result would be empty, so the connection is never
        // opened.
        if (!leerGeneral && !leerOtras) return true;

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLectura(con);

            // The detail probe is skipped when the call branch is not read, because only that
            // branch joins the detail table.
            boolean hayDetalleUniversal = leerGeneral && existeDetalleTecnicoUniversal(con);
            StringBuilder sql = new StringBuilder(12288);

            if (leerGeneral) {
                String camposTecnicos = hayDetalleUniversal
                        ? "MAX(d.abonado_fuente) AS abonado_tecnico,MAX(d.imsi) AS imsi,"
                        + "MAX(d.imei) AS imei,MAX(d.ip) AS ip,"
                        : "'' AS abonado_tecnico,'' AS imsi,'' AS imei,'' AS ip,";
                String joinDetalle = hayDetalleUniversal
                        ? "LEFT JOIN detalle_importacion_universal d "
                        + "ON d.id_importacion=e.id_importacion AND d.fila_origen=e.fila_origen_importacion "
                        : "";

                String joinAbonados;
                String filtro;
                String idsAbonadosSql;
                // Same abonado filter as the call-only reader: LEFT JOIN restricted in its ON
                // clause, then a WHERE that keeps linked events and optionally unassigned ones.
                if (!abonados.isEmpty()) {
                    joinAbonados = "LEFT JOIN evento_abonado ea ON ea.id_evento=e.id_evento "
                            + "AND ea.id_abonado IN (" + marcadores(abonados.size()) + ") ";
                    filtro = "WHERE (ea.id_abonado IS NOT NULL"
                            + (incluirSinAsignar
                            ? " OR NOT EXISTS (SELECT 1 FROM evento_abonado ean WHERE ean.id_evento=e.id_evento)"
                            : "")
                            + ") ";
                    idsAbonadosSql = "GROUP_CONCAT(DISTINCT ea.id_abonado)";
                } else {
                    // Unassigned-only mode: the call branch contributes events with no abonado
                    // link and adds no placeholders.
                    joinAbonados = "";
                    filtro = "WHERE NOT EXISTS (SELECT 1 FROM evento_abonado ean "
                            + "WHERE ean.id_evento=e.id_evento) ";
                    idsAbonadosSql = "''";
                }

                // UNION ALL matches columns by position, so this SELECT and the other-source one
                // must list the same count of columns in the same order; columns that only the
                // other origin fills are given '' or NULL here. direccion_celda joins trimmed
                // street and number with a space only when the number is non-blank, e.g. calle "X"
                // and nro " 7 " give "X 7", the same rule as combinarDireccion.
                sql.append("SELECT 'GENERAL' AS origen_datos,")
                        .append("e.id_evento AS id_evento,NULL AS id_fuente,NULL AS id_registro,")
                        .append("e.orden AS orden,e.inicio AS fecha_hora,e.fin AS fin,")
                        .append("e.modo_operacion AS modo_operacion,e.origen AS nro_a,e.destino AS nro_b,")
                        .append("e.modo_operacion AS direccion_evento,e.origen AS origen_normalizado,")
                        .append("e.destino AS destino_normalizado,'' AS duracion_volumen,")
                        .append(camposTecnicos)
                        .append("'' AS tipo_trafico,'' AS estado_sms,e.id_celda AS celda,")
                        .append("trim(COALESCE(e.calle,'')||CASE WHEN trim(COALESCE(e.nro,''))<>'' ")
                        .append("THEN ' '||trim(e.nro) ELSE '' END) AS direccion_celda,")
                        .append("e.localidad AS localidad,e.provincia AS provincia,e.latitud AS latitud,")
                        .append("e.longitud AS longitud,e.radio_cobertura AS radio_cobertura,e.azimut AS azimut,")
                        .append("e.apertura AS apertura_horizontal,e.id_importacion AS id_importacion_origen,")
                        .append("e.fila_origen_importacion AS fila_origen_importacion,")
                        .append("MAX(i.nombre_archivo) AS nombre_archivo_importacion,")
                        .append("MAX(i.hash_archivo) AS hash_archivo_importacion,")
                        .append("MAX(i.tipo_fuente) AS tipo_fuente_importacion,")
                        .append("MAX(i.fecha_importacion) AS fecha_importacion_general,")
                        .append("'' AS tipo_fuente,'' AS criterio,'' AS valor_consultado,")
                        .append("'' AS nombre_archivo,'' AS formato_origen,")
                        .append(idsAbonadosSql).append(" AS ids_abonados,")
                        .append("MAX(i.tipo_fuente) AS procedencias,")
                        .append(expresionOrdenFecha("e.inicio"))
                        .append(" AS clave_fecha ")
                        .append("FROM eventos_celda e ")
                        .append(joinAbonados)
                        .append("LEFT JOIN importaciones i ON i.id_importacion=e.id_importacion ")
                        .append(joinDetalle)
                        .append(filtro)
                        .append("GROUP BY e.id_evento ");
            }

            // The other-source branch is appended after the call branch, so its placeholders
            // follow the abonado ones in the SQL text.
            if (leerOtras) {
                // UNION ALL is inserted only when a call branch precedes it; ALL keeps every row,
                // since the two origins never describe the same record.
                if (leerGeneral) sql.append(" UNION ALL ");
                // Other-source rows carry NULL event and import ids, an empty fin,
                // direccion_evento repeated as modo_operacion and an empty ids_abonados, so no
                // abonado links are parsed for them.
                sql.append("SELECT 'OTRAS' AS origen_datos,NULL AS id_evento,")
                        .append("r.id_fuente AS id_fuente,r.id_registro AS id_registro,r.orden AS orden,")
                        .append("r.fecha_hora AS fecha_hora,'' AS fin,r.direccion_evento AS modo_operacion,")
                        .append("r.nro_a AS nro_a,r.nro_b AS nro_b,r.direccion_evento AS direccion_evento,")
                        .append("r.origen_normalizado AS origen_normalizado,r.destino_normalizado AS destino_normalizado,")
                        .append("r.duracion_volumen AS duracion_volumen,'' AS abonado_tecnico,")
                        .append("r.imsi AS imsi,r.imei AS imei,r.ip AS ip,r.tipo_trafico AS tipo_trafico,")
                        .append("r.estado_sms AS estado_sms,r.celda AS celda,r.direccion_celda AS direccion_celda,")
                        .append("r.localidad AS localidad,r.provincia AS provincia,r.latitud AS latitud,")
                        .append("r.longitud AS longitud,r.radio_cobertura AS radio_cobertura,r.azimut AS azimut,")
                        .append("r.apertura_horizontal AS apertura_horizontal,NULL AS id_importacion_origen,")
                        .append("NULL AS fila_origen_importacion,'' AS nombre_archivo_importacion,")
                        .append("'' AS hash_archivo_importacion,'' AS tipo_fuente_importacion,")
                        .append("'' AS fecha_importacion_general,f.tipo_fuente AS tipo_fuente,")
                        .append("f.criterio AS criterio,f.valor_consultado AS valor_consultado,")
                        .append("f.nombre_archivo AS nombre_archivo,f.formato_origen AS formato_origen,")
                        .append("'' AS ids_abonados,f.tipo_fuente AS procedencias,")
                        .append(expresionOrdenFecha("r.fecha_hora"))
                        .append(" AS clave_fecha ")
                        .append("FROM registros_otras_fuentes r ")
                        .append("INNER JOIN otras_fuentes f ON f.id_fuente=r.id_fuente ");
                // All-sources mode leaves this branch unfiltered and without placeholders.
                if (!todasLasFuentes) {
                    sql.append("WHERE r.id_fuente IN (").append(marcadores(fuentes.size())).append(") ");
                }
            }

            // ORDER BY uses the aliases shared by both branches. Ties on clave_fecha put 'GENERAL'
            // before 'OTRAS', then order by id_fuente (NULL for call rows), orden and ids. Rows
            // whose date cannot be recognised share the maximal key and come last.
            sql.append("ORDER BY clave_fecha,origen_datos,id_fuente,orden,id_evento,id_registro;");

            try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                ps.setFetchSize(4096);
                int p = 1;
                // Binding order mirrors the SQL text: abonado ids first, then source ids, with p
                // continuing across both; e.g. two abonados and three sources occupy positions 1-2
                // and 3-5.
                if (leerGeneral && !abonados.isEmpty()) {
                    for (Long id : abonados) ps.setLong(p++, id);
                }
                if (leerOtras && !todasLasFuentes) {
                    for (Long id : fuentes) ps.setLong(p++, id);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // The merged mapper reads every column by name; the same mapper serves
                        // both origins because both branches expose identical aliases.
                        if (!consumidor.aceptar(mapearRegistroCronologico(rs))) return false;
                    }
                }
            }
            return true;
        } catch (SQLException ex) {
            // The wrapped exception keeps the SQL failure as its cause.
            throw new RuntimeException("No se pudo recorrer cronológicamente el universo analítico parametrizado.", ex);
        }
    }

    /**
     * Devuelve observaciones temporales compartidas por el cursor combinado.
     *
     * GENERAL se expande por abonado para soportar relaciones N:M con deduplicado.
     * OTRAS FUENTES conserva el registro real y no requiere relación principal.
     */
    public boolean recorrerObservacionesTemporalesEspaciales(Collection<Long> idsAbonados,
                                                             boolean incluirLlamadasSmsGprs,
                                                             Collection<Long> idsFuentes,
                                                             boolean incluirOtrasFuentes,
                                                             boolean todasLasFuentes,
                                                             ConsumidorObservacionTemporalUnificada consumidorTemporal,
                                                             ConsumidorObservacionEspacialUnificada consumidorEspacial) {
        if (consumidorTemporal == null || consumidorEspacial == null) {
            throw new IllegalArgumentException("Los consumidores temporal y espacial son obligatorios.");
        }

        LinkedHashSet<Long> abonados = normalizarIds(idsAbonados);
        LinkedHashSet<Long> fuentes = normalizarIds(idsFuentes);
        // Unlike the chronological reader, there is no unassigned option here: call events are
        // read only for at least one selected abonado.
        boolean leerGeneral = incluirLlamadasSmsGprs && !abonados.isEmpty();
        boolean leerOtras = incluirOtrasFuentes
                && (todasLasFuentes || !fuentes.isEmpty())
                && esquemaOtrasFuentesDisponible();

        if (!leerGeneral && !leerOtras) return true;

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLectura(con);

            // Probe only when the call branch runs, since the other-source branch takes its
            // technical fields from its own columns.
            boolean hayDetalleUniversal = leerGeneral && existeDetalleTecnicoUniversal(con);
            StringBuilder sql = new StringBuilder(7168);

            if (leerGeneral) {
                // sel holds the distinct abonado-event pairs for the selected abonados, so
                // repeated link rows do not repeat observations; cnt counts the selected abonados
                // per event and keeps the smallest one.
                sql.append("WITH sel AS (")
                        .append("SELECT DISTINCT id_abonado,id_evento ")
                        .append("FROM evento_abonado ")
                        .append("WHERE id_abonado IN (").append(marcadores(abonados.size())).append(") ")
                        .append("), cnt AS (")
                        .append("SELECT id_evento,COUNT(*) AS cant_abonados,")
                        .append("MIN(id_abonado) AS id_abonado_unico ")
                        .append("FROM sel GROUP BY id_evento) ");

                // Produces one row per abonado-event pair. id_abonado_espacial is filled only when
                // exactly one selected abonado is linked. Example: event 10 linked to selected
                // abonados 3 and 5 gives two rows, abonado 3 and abonado 5, with cant_abonados 2
                // and a NULL spatial abonado. Detail values fall back to '' through COALESCE.
                sql.append("SELECT 'GENERAL' AS origen_datos,")
                        .append("sel.id_abonado AS id_abonado_temporal,")
                        .append("CASE WHEN cnt.cant_abonados=1 THEN cnt.id_abonado_unico ELSE NULL END AS id_abonado_espacial,")
                        .append("cnt.cant_abonados AS cant_abonados,")
                        .append("e.id_evento AS id_evento,NULL AS id_fuente,NULL AS id_registro,")
                        .append("e.orden AS orden,e.inicio AS fecha_hora,e.origen AS nro_a,e.destino AS nro_b,")
                        .append("e.origen AS origen_normalizado,'LLAMADAS/SMS/GPRS' AS descripcion_fuente,")
                        .append("e.modo_operacion AS tipo_evento,")
                        .append(hayDetalleUniversal
                                ? "COALESCE(d.imsi,'') AS imsi,COALESCE(d.imei,'') AS imei,COALESCE(d.ip,'') AS ip,"
                                : "'' AS imsi,'' AS imei,'' AS ip,")
                        .append("e.id_celda AS celda,e.localidad AS localidad,e.provincia AS provincia,")
                        .append("e.latitud AS latitud,e.longitud AS longitud,e.radio_cobertura AS radio_cobertura,")
                        .append("e.azimut AS azimut,e.apertura AS apertura_horizontal,")
                        .append(expresionOrdenFecha("e.inicio"))
                        .append(" AS clave_fecha ")
                        .append("FROM sel INNER JOIN cnt ON cnt.id_evento=sel.id_evento ")
                        .append("INNER JOIN eventos_celda e ON e.id_evento=sel.id_evento ")
                        .append(hayDetalleUniversal
                                ? "LEFT JOIN detalle_importacion_universal d "
                                + "ON d.id_importacion=e.id_importacion AND d.fila_origen=e.fila_origen_importacion "
                                : "");
            }

            // Other-source rows have no abonado relation: both abonado columns are NULL and
            // cant_abonados is 0.
            if (leerOtras) {
                if (leerGeneral) sql.append(" UNION ALL ");
                // descripcion_fuente prefers the trimmed file name, then the source type, then a
                // numbered label, e.g. source 7 with both blank gives "OTRA FUENTE #7";
                // tipo_evento prefers tipo_trafico and falls back to direccion_evento, or '' when
                // both are missing.
                sql.append("SELECT 'OTRAS' AS origen_datos,NULL AS id_abonado_temporal,")
                        .append("NULL AS id_abonado_espacial,0 AS cant_abonados,")
                        .append("NULL AS id_evento,r.id_fuente AS id_fuente,r.id_registro AS id_registro,")
                        .append("r.orden AS orden,r.fecha_hora AS fecha_hora,r.nro_a AS nro_a,r.nro_b AS nro_b,r.origen_normalizado AS origen_normalizado,")
                        .append("CASE WHEN trim(COALESCE(f.nombre_archivo,''))<>'' THEN trim(f.nombre_archivo) ")
                        .append("WHEN trim(COALESCE(f.tipo_fuente,''))<>'' THEN trim(f.tipo_fuente) ")
                        .append("ELSE 'OTRA FUENTE #'||r.id_fuente END AS descripcion_fuente,")
                        .append("CASE WHEN trim(COALESCE(r.tipo_trafico,''))<>'' THEN trim(r.tipo_trafico) ")
                        .append("ELSE trim(COALESCE(r.direccion_evento,'')) END AS tipo_evento,")
                        .append("COALESCE(r.imsi,'') AS imsi,COALESCE(r.imei,'') AS imei,COALESCE(r.ip,'') AS ip,")
                        .append("r.celda AS celda,r.localidad AS localidad,r.provincia AS provincia,")
                        .append("r.latitud AS latitud,r.longitud AS longitud,r.radio_cobertura AS radio_cobertura,")
                        .append("r.azimut AS azimut,r.apertura_horizontal AS apertura_horizontal,")
                        .append(expresionOrdenFecha("r.fecha_hora"))
                        .append(" AS clave_fecha ")
                        .append("FROM registros_otras_fuentes r ")
                        .append("INNER JOIN otras_fuentes f ON f.id_fuente=r.id_fuente ");
                if (!todasLasFuentes) {
                    sql.append("WHERE r.id_fuente IN (").append(marcadores(fuentes.size())).append(") ");
                }
            }

            // Besides giving chronological order, these keys make every row of one call event
            // adjacent. Those rows agree on all keys, while any other row differs in at least one,
            // which the spatial dedup below relies on.
            sql.append("ORDER BY clave_fecha,origen_datos,id_fuente,orden,id_evento,id_registro;");

            try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                ps.setFetchSize(4096);
                int p = 1;
                // The abonado placeholders live in the sel CTE at the start of the SQL, so they
                // are bound before the source ids.
                if (leerGeneral) {
                    for (Long id : abonados) ps.setLong(p++, id);
                }
                if (leerOtras && !todasLasFuentes) {
                    for (Long id : fuentes) ps.setLong(p++, id);
                }

                try (ResultSet rs = ps.executeQuery()) {
                    // Holds the id of the last call event already emitted as a spatial
                    // observation; since rows of one event are contiguous, comparing with the
                    // previous event is enough to emit each event once.
                    Long ultimoEventoEspacial = null;
                    while (rs.next()) {
                        ObservacionTemporalUnificada temporal =
                                mapearObservacionTemporalCompartida(rs);
                        // The temporal consumer sees each row first; if it rejects, the method
                        // returns before the spatial observation of that row is produced.
                        if (!consumidorTemporal.aceptar(temporal)) return false;

                        String origen = rs.getString("origen_datos");
                        boolean esOtra = "OTRAS".equalsIgnoreCase(origen);
                        Long idEvento = longNullable(rs, "id_evento");
                        // In the event 10 example, the row for abonado 3 emits the spatial
                        // observation; the row for abonado 5 carries the same id_evento and is
                        // skipped. Other-source rows have a null id_evento and never count as a
                        // first association.
                        boolean primeraAsociacionEvento = idEvento != null
                                && !idEvento.equals(ultimoEventoEspacial);

                        // La observación espacial compartida NO representa la relación N:M
                        // del abonado; representa el evento espacial una sola vez.
                        // Por eso solo se emite en OTRAS, donde el registro es real/único,
                        // o en la primera asociación abonado-evento de GENERAL.
                        if (esOtra || primeraAsociacionEvento) {
                            ObservacionEspacialUnificada espacial =
                                    mapearObservacionEspacialCompartida(rs);
                            if (!consumidorEspacial.aceptar(espacial)) return false;
                            // Only call events update the tracker; other-source rows leave it
                            // untouched, which is harmless because they cannot fall between rows
                            // of one event.
                            if (!esOtra) ultimoEventoEspacial = idEvento;
                        }
                    }
                }
            }
            return true;
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo recorrer el cursor temporal/espacial compartido "
                    + "del análisis unificado.", ex);
        }
    }

    /**
     * Maps one row of the combined cursor to a temporal observation. The abonado comes from
     * id_abonado_temporal, so each pair of a multi-abonado event keeps its own abonado.
     */
    private ObservacionTemporalUnificada mapearObservacionTemporalCompartida(ResultSet rs) throws SQLException {
        ObservacionTemporalUnificada o = new ObservacionTemporalUnificada();
        boolean otra = "OTRAS".equalsIgnoreCase(rs.getString("origen_datos"));
        o.setOrigenDatos(otra
                ? OrigenRegistroAnalitico.OTRAS_FUENTES
                : OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        o.setIdAbonado(longNullable(rs, "id_abonado_temporal"));
        // Records how many selected abonados share the event: 1 or more for call rows, 0 for
        // other-source rows.
        MetadatosObservacionTemporalUnificada.registrarCantidadAbonadosSeleccionados(
                o, rs.getInt("cant_abonados"));
        o.setIdEvento(longNullable(rs, "id_evento"));
        o.setIdFuenteOtra(longNullable(rs, "id_fuente"));
        o.setIdRegistroOtraFuente(longNullable(rs, "id_registro"));
        o.setOrden(rs.getLong("orden"));
        o.setFechaHora(rs.getString("fecha_hora"));
        o.setNumeroA(rs.getString("nro_a"));
        o.setNumeroB(rs.getString("nro_b"));
        o.setDescripcionFuente(rs.getString("descripcion_fuente"));
        // The helper takes the event type, then IMEI, then IMSI, then IP, an order that differs
        // from the column order in the SELECT.
        MetadatosTimelineObservacionTemporalUnificada.registrar(o,
                rs.getString("tipo_evento"), rs.getString("imei"), rs.getString("imsi"),
                rs.getString("ip"));
        return o;
    }

    /**
     * Maps the same row to a spatial observation. The abonado is id_abonado_espacial, so an event
     * shared by several selected abonados has a null abonado; nro_b is not carried over.
     */
    private ObservacionEspacialUnificada mapearObservacionEspacialCompartida(ResultSet rs) throws SQLException {
        ObservacionEspacialUnificada o = new ObservacionEspacialUnificada();
        boolean otra = "OTRAS".equalsIgnoreCase(rs.getString("origen_datos"));
        o.setOrigenDatos(otra
                ? OrigenRegistroAnalitico.OTRAS_FUENTES
                : OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        o.setIdAbonado(longNullable(rs, "id_abonado_espacial"));
        o.setIdEvento(longNullable(rs, "id_evento"));
        o.setIdFuenteOtra(longNullable(rs, "id_fuente"));
        o.setIdRegistroOtraFuente(longNullable(rs, "id_registro"));
        o.setOrden(rs.getLong("orden"));
        o.setFechaHora(rs.getString("fecha_hora"));
        o.setNumeroA(rs.getString("nro_a"));
        o.setOrigenNormalizado(rs.getString("origen_normalizado"));
        o.setDescripcionFuente(rs.getString("descripcion_fuente"));
        o.setCelda(rs.getString("celda"));
        o.setLocalidad(rs.getString("localidad"));
        o.setProvincia(rs.getString("provincia"));
        o.setLatitud(rs.getString("latitud"));
        o.setLongitud(rs.getString("longitud"));
        o.setRadioCobertura(rs.getString("radio_cobertura"));
        o.setAzimut(rs.getString("azimut"));
        o.setAperturaHorizontal(rs.getString("apertura_horizontal"));
        return o;
    }

    /**
     * Spatial-only reader: unlike the combined cursor, the call branch already yields one row per
     * event, so no dedup in Java is needed.
     */
    public boolean recorrerObservacionesEspaciales(Collection<Long> idsAbonados,
                                                   boolean incluirLlamadasSmsGprs,
                                                   Collection<Long> idsFuentes,
                                                   boolean incluirOtrasFuentes,
                                                   boolean todasLasFuentes,
                                                   ConsumidorObservacionEspacialUnificada consumidor) {
        if (consumidor == null) {
            throw new IllegalArgumentException("El consumidor espacial es obligatorio.");
        }
        LinkedHashSet<Long> abonados = normalizarIds(idsAbonados);
        LinkedHashSet<Long> fuentes = normalizarIds(idsFuentes);
        boolean leerGeneral = incluirLlamadasSmsGprs && !abonados.isEmpty();
        boolean leerOtras = incluirOtrasFuentes
                && (todasLasFuentes || !fuentes.isEmpty())
                && esquemaOtrasFuentesDisponible();
        // Nothing selected means nothing to read; the SQL is built only after this check and
        // before any connection is opened.
        if (!leerGeneral && !leerOtras) return true;

        StringBuilder sql = new StringBuilder(4096);
        if (leerGeneral) {
            // sg reduces links to one row per event among the selected abonados, with the abonado
            // set only when exactly one distinct abonado remains; a link stored twice for abonado
            // 3 still counts once and yields 3.
            sql.append("WITH sg AS (")
                    .append("SELECT ea.id_evento,CASE WHEN COUNT(DISTINCT ea.id_abonado)=1 ")
                    .append("THEN MIN(ea.id_abonado) ELSE NULL END AS id_abonado ")
                    .append("FROM evento_abonado ea ")
                    .append("WHERE ea.id_abonado IN (").append(marcadores(abonados.size())).append(") ")
                    .append("GROUP BY ea.id_evento) ");
            sql.append("SELECT 'GENERAL' AS origen_datos,")
                    .append("sg.id_abonado AS id_abonado,")
                    .append("e.id_evento AS id_evento,NULL AS id_fuente,NULL AS id_registro,")
                    .append("e.orden AS orden,e.inicio AS fecha_hora,e.origen AS nro_a,")
                    .append("e.origen AS origen_normalizado,'LLAMADAS/SMS/GPRS' AS descripcion_fuente,")
                    .append("e.id_celda AS celda,e.localidad AS localidad,e.provincia AS provincia,")
                    .append("e.latitud AS latitud,e.longitud AS longitud,e.radio_cobertura AS radio_cobertura,")
                    .append("e.azimut AS azimut,e.apertura AS apertura_horizontal,")
                    .append(expresionOrdenFecha("e.inicio"))
                    .append(" AS clave_fecha ")
                    .append("FROM sg INNER JOIN eventos_celda e ON e.id_evento=sg.id_evento ");
        }
        if (leerOtras) {
            if (leerGeneral) sql.append(" UNION ALL ");
            // The other-source rows use the same description fallback as the combined cursor and
            // have no abonado.
            sql.append("SELECT 'OTRAS' AS origen_datos,NULL AS id_abonado,")
                    .append("NULL AS id_evento,r.id_fuente AS id_fuente,r.id_registro AS id_registro,")
                    .append("r.orden AS orden,r.fecha_hora AS fecha_hora,r.nro_a AS nro_a,")
                    .append("r.origen_normalizado AS origen_normalizado,")
                    .append("CASE WHEN trim(COALESCE(f.nombre_archivo,''))<>'' THEN trim(f.nombre_archivo) ")
                    .append("WHEN trim(COALESCE(f.tipo_fuente,''))<>'' THEN trim(f.tipo_fuente) ")
                    .append("ELSE 'OTRA FUENTE #'||r.id_fuente END AS descripcion_fuente,")
                    .append("r.celda AS celda,r.localidad AS localidad,r.provincia AS provincia,")
                    .append("r.latitud AS latitud,r.longitud AS longitud,r.radio_cobertura AS radio_cobertura,")
                    .append("r.azimut AS azimut,r.apertura_horizontal AS apertura_horizontal,")
                    .append(expresionOrdenFecha("r.fecha_hora"))
                    .append(" AS clave_fecha ")
                    .append("FROM registros_otras_fuentes r INNER JOIN otras_fuentes f ")
                    .append("ON f.id_fuente=r.id_fuente ");
            if (!todasLasFuentes) sql.append("WHERE r.id_fuente IN (").append(marcadores(fuentes.size())).append(") ");
        }
        // Same tie-breaking keys as the other cursors, so spatial and temporal readers deliver
        // rows in a comparable order.
        sql.append("ORDER BY clave_fecha,origen_datos,id_fuente,orden,id_evento,id_registro;");

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLectura(con);
            try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                ps.setFetchSize(4096);
                int p = 1;
                // Abonado ids fill the CTE placeholders first, then source ids fill the branch
                // filter.
                if (leerGeneral) for (Long id : abonados) ps.setLong(p++, id);
                if (leerOtras && !todasLasFuentes) for (Long id : fuentes) ps.setLong(p++, id);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (!consumidor.aceptar(mapearObservacionEspacial(rs))) return false;
                    }
                }
            }
            return true;
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron recorrer las observaciones espaciales "
                    + "del análisis unificado.", ex);
        }
    }

    /**
     * Reads the plain id_abonado alias produced by both branches of the spatial-only query.
     */
    private ObservacionEspacialUnificada mapearObservacionEspacial(ResultSet rs) throws SQLException {
        ObservacionEspacialUnificada o = new ObservacionEspacialUnificada();
        String origen = rs.getString("origen_datos");
        o.setOrigenDatos("OTRAS".equalsIgnoreCase(origen)
                ? OrigenRegistroAnalitico.OTRAS_FUENTES
                : OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        o.setIdAbonado(longNullable(rs, "id_abonado"));
        o.setIdEvento(longNullable(rs, "id_evento"));
        o.setIdFuenteOtra(longNullable(rs, "id_fuente"));
        o.setIdRegistroOtraFuente(longNullable(rs, "id_registro"));
        o.setOrden(rs.getLong("orden"));
        o.setFechaHora(rs.getString("fecha_hora"));
        o.setNumeroA(rs.getString("nro_a"));
        o.setOrigenNormalizado(rs.getString("origen_normalizado"));
        o.setDescripcionFuente(rs.getString("descripcion_fuente"));
        o.setCelda(rs.getString("celda"));
        o.setLocalidad(rs.getString("localidad"));
        o.setProvincia(rs.getString("provincia"));
        o.setLatitud(rs.getString("latitud"));
        o.setLongitud(rs.getString("longitud"));
        o.setRadioCobertura(rs.getString("radio_cobertura"));
        o.setAzimut(rs.getString("azimut"));
        o.setAperturaHorizontal(rs.getString("apertura_horizontal"));
        return o;
    }

    /**
     * Temporal-only reader: one row per distinct abonado-event pair, plus one per other-source
     * record, without spatial columns.
     */
    public boolean recorrerObservacionesTemporales(Collection<Long> idsAbonados,
                                                   boolean incluirLlamadasSmsGprs,
                                                   Collection<Long> idsFuentes,
                                                   boolean incluirOtrasFuentes,
                                                   boolean todasLasFuentes,
                                                   ConsumidorObservacionTemporalUnificada consumidor) {
        if (consumidor == null) {
            throw new IllegalArgumentException("El consumidor temporal es obligatorio.");
        }

        LinkedHashSet<Long> abonados = normalizarIds(idsAbonados);
        LinkedHashSet<Long> fuentes = normalizarIds(idsFuentes);
        boolean leerGeneral = incluirLlamadasSmsGprs && !abonados.isEmpty();
        boolean leerOtras = incluirOtrasFuentes
                && (todasLasFuentes || !fuentes.isEmpty())
                && esquemaOtrasFuentesDisponible();

        if (!leerGeneral && !leerOtras) return true;

        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLectura(con);

            boolean hayDetalleUniversal = leerGeneral && existeDetalleTecnicoUniversal(con);
            StringBuilder sql = new StringBuilder(4096);

            if (leerGeneral) {
                // Same pair and count CTEs as the combined cursor, minus the smallest-abonado
                // column that only the spatial side needs.
                sql.append("WITH sel AS (")
                        .append("SELECT DISTINCT id_abonado,id_evento ")
                        .append("FROM evento_abonado ")
                        .append("WHERE id_abonado IN (").append(marcadores(abonados.size())).append(") ")
                        .append("), cnt AS (")
                        .append("SELECT id_evento,COUNT(*) AS cant_abonados ")
                        .append("FROM sel GROUP BY id_evento) ");

                sql.append("SELECT 'GENERAL' AS origen_datos,")
                        .append("sel.id_abonado AS id_abonado,")
                        .append("cnt.cant_abonados AS cant_abonados,")
                        .append("e.id_evento AS id_evento,NULL AS id_fuente,NULL AS id_registro,")
                        .append("e.orden AS orden,e.inicio AS fecha_hora,e.origen AS nro_a,e.destino AS nro_b,")
                        .append("'LLAMADAS/SMS/GPRS' AS descripcion_fuente,e.modo_operacion AS tipo_evento,")
                        .append(hayDetalleUniversal
                                ? "COALESCE(d.imsi,'') AS imsi,COALESCE(d.imei,'') AS imei,COALESCE(d.ip,'') AS ip,"
                                : "'' AS imsi,'' AS imei,'' AS ip,")
                        .append(expresionOrdenFecha("e.inicio"))
                        .append(" AS clave_fecha ")
                        .append("FROM sel INNER JOIN cnt ON cnt.id_evento=sel.id_evento ")
                        .append("INNER JOIN eventos_celda e ON e.id_evento=sel.id_evento ")
                        .append(hayDetalleUniversal
                                ? "LEFT JOIN detalle_importacion_universal d "
                                + "ON d.id_importacion=e.id_importacion AND d.fila_origen=e.fila_origen_importacion "
                                : "");
            }

            if (leerOtras) {
                // The builder is non-empty exactly when the call branch was appended, so this
                // check is equivalent to testing leerGeneral.
                if (sql.length() > 0) sql.append(" UNION ALL ");

                // Other-source rows carry a NULL abonado and a count of 0; description and event
                // type follow the same fallbacks as the other cursors.
                sql.append("SELECT 'OTRAS' AS origen_datos,NULL AS id_abonado,0 AS cant_abonados,")
                        .append("NULL AS id_evento,r.id_fuente AS id_fuente,r.id_registro AS id_registro,")
                        .append("r.orden AS orden,r.fecha_hora AS fecha_hora,r.nro_a AS nro_a,r.nro_b AS nro_b,")
                        .append("CASE WHEN trim(COALESCE(f.nombre_archivo,''))<>'' THEN trim(f.nombre_archivo) ")
                        .append("WHEN trim(COALESCE(f.tipo_fuente,''))<>'' THEN trim(f.tipo_fuente) ")
                        .append("ELSE 'OTRA FUENTE #'||r.id_fuente END AS descripcion_fuente,")
                        .append("CASE WHEN trim(COALESCE(r.tipo_trafico,''))<>'' THEN trim(r.tipo_trafico) ")
                        .append("ELSE trim(COALESCE(r.direccion_evento,'')) END AS tipo_evento,")
                        .append("COALESCE(r.imsi,'') AS imsi,COALESCE(r.imei,'') AS imei,COALESCE(r.ip,'') AS ip,")
                        .append(expresionOrdenFecha("r.fecha_hora"))
                        .append(" AS clave_fecha ")
                        .append("FROM registros_otras_fuentes r ")
                        .append("INNER JOIN otras_fuentes f ON f.id_fuente=r.id_fuente ");
                if (!todasLasFuentes) {
                    sql.append("WHERE r.id_fuente IN (").append(marcadores(fuentes.size())).append(") ");
                }
            }

            sql.append("ORDER BY clave_fecha,origen_datos,id_fuente,orden,id_evento,id_registro;");

            try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                ps.setFetchSize(4096);
                int p = 1;
                // Abonado ids come first because their placeholders sit in the leading CTE.
                if (leerGeneral) {
                    for (Long id : abonados) ps.setLong(p++, id);
                }
                if (leerOtras && !todasLasFuentes) {
                    for (Long id : fuentes) ps.setLong(p++, id);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ObservacionTemporalUnificada o = mapearObservacionTemporal(rs);
                        if (!consumidor.aceptar(o)) return false;
                    }
                }
            }
            return true;
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron recorrer las observaciones temporales "
                    + "del análisis unificado.", ex);
        }
    }

    /**
     * Maps the temporal-only row; it reads id_abonado where the combined mapper reads
     * id_abonado_temporal, and is otherwise equivalent.
     */
    private ObservacionTemporalUnificada mapearObservacionTemporal(ResultSet rs) throws SQLException {
        ObservacionTemporalUnificada o = new ObservacionTemporalUnificada();
        String origen = rs.getString("origen_datos");
        o.setOrigenDatos("OTRAS".equalsIgnoreCase(origen)
                ? OrigenRegistroAnalitico.OTRAS_FUENTES
                : OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        o.setIdAbonado(longNullable(rs, "id_abonado"));
        MetadatosObservacionTemporalUnificada.registrarCantidadAbonadosSeleccionados(
                o, rs.getInt("cant_abonados"));
        o.setIdEvento(longNullable(rs, "id_evento"));
        o.setIdFuenteOtra(longNullable(rs, "id_fuente"));
        o.setIdRegistroOtraFuente(longNullable(rs, "id_registro"));
        o.setOrden(rs.getLong("orden"));
        o.setFechaHora(rs.getString("fecha_hora"));
        o.setNumeroA(rs.getString("nro_a"));
        o.setNumeroB(rs.getString("nro_b"));
        o.setDescripcionFuente(rs.getString("descripcion_fuente"));
        MetadatosTimelineObservacionTemporalUnificada.registrar(o, rs.getString("tipo_evento"),
                rs.getString("imei"), rs.getString("imsi"), rs.getString("ip"));
        return o;
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull separates the two; both NULL and any value of 0
     * or below become null, e.g. the NULL event id of an other-source row.
     */
    private Long longNullable(ResultSet rs, String columna) throws SQLException {
        long valor = rs.getLong(columna);
        return rs.wasNull() || valor <= 0 ? null : valor;
    }

    /**
     * Builds a SQL sort key from a date text column after trimming it. Text of the form dd/mm/yyyy
     * becomes yyyy-mm-dd, keeping any time part, which starts with its space from character 11, or
     * appending " 00:00:00" when there is none. Text already of the form yyyy-mm-dd is used
     * unchanged. Anything else gets a fixed maximal key, so it sorts after every recognised date.
     */
    private String expresionOrdenFecha(String columna) {
        String c = "trim(COALESCE(" + columna + ",''))";
        return "CASE "
                + "WHEN length(" + c + ")>=10 AND substr(" + c + ",3,1)='/' AND substr(" + c + ",6,1)='/' "
                + "THEN substr(" + c + ",7,4)||'-'||substr(" + c + ",4,2)||'-'||substr(" + c + ",1,2)"
                + "||CASE WHEN length(" + c + ")>10 THEN substr(" + c + ",11) ELSE ' 00:00:00' END "
                + "WHEN length(" + c + ")>=10 AND substr(" + c + ",5,1)='-' AND substr(" + c + ",8,1)='-' "
                + "THEN " + c + " "
                + "ELSE '9999-12-31 23:59:59' END";
    }

    /**
     * Maps rows of the call-only query, which exposes raw eventos_celda column names instead of
     * the unified aliases.
     */
    private RegistroAnaliticoUnificado mapearLlamadas(ResultSet rs) throws SQLException {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        // Read with getLong, not longNullable, because every row of this query comes from an
        // existing event.
        r.setIdEvento(rs.getLong("id_evento"));
        r.setOrden(rs.getLong("orden"));
        r.setFechaHora(rs.getString("inicio"));
        r.setFin(rs.getString("fin"));
        r.setModoOperacion(rs.getString("modo_operacion"));
        // origen and destino fill both the raw and the normalised number fields; no normalisation
        // is applied here.
        r.setNumeroA(rs.getString("origen"));
        r.setNumeroB(rs.getString("destino"));
        r.setOrigenNormalizado(rs.getString("origen"));
        r.setDestinoNormalizado(rs.getString("destino"));
        r.setCelda(rs.getString("id_celda"));
        // The address is combined in Java here, while the chronological query builds the same text
        // in SQL.
        r.setDireccionCelda(combinarDireccion(rs.getString("calle"), rs.getString("nro")));
        r.setLocalidad(rs.getString("localidad"));
        r.setProvincia(rs.getString("provincia"));
        r.setLatitud(rs.getString("latitud"));
        r.setLongitud(rs.getString("longitud"));
        r.setRadioCobertura(rs.getString("radio_cobertura"));
        r.setAzimut(rs.getString("azimut"));
        r.setAperturaHorizontal(rs.getString("apertura"));
        // Import id and source row go through longNullable, so missing or non-positive values
        // become null.
        r.setIdImportacionGeneral(longNullable(rs, "id_importacion_origen"));
        r.setFilaOrigenImportacionGeneral(longNullable(rs, "fila_origen_importacion"));
        r.setNombreArchivoImportacionGeneral(rs.getString("nombre_archivo_importacion"));
        r.setHashArchivoImportacionGeneral(rs.getString("hash_archivo_importacion"));
        r.setTipoFuenteImportacionGeneral(rs.getString("tipo_fuente_importacion"));
        r.setFechaImportacionGeneral(rs.getString("fecha_importacion_general"));
        r.setProcedenciaImportacion(rs.getString("procedencias"));

        // Detalle técnico universal, si existe; vacío en caso contrario.
        r.setNumeroIdentidadTecnica(rs.getString("abonado_tecnico"));
        // Without the detail table these are the empty strings selected in place of detail
        // columns.
        r.setImsi(rs.getString("imsi"));
        r.setImei(rs.getString("imei"));
        r.setIp(rs.getString("ip"));
        // Parses the GROUP_CONCAT list of linked selected abonados; unassigned events contribute
        // none.
        agregarIdsCsv(r, rs.getString("ids_abonados"));
        return r;
    }

    /**
     * Maps rows of the other-source query; the source type is stored as the import provenance, and
     * event and import ids stay unset.
     */
    private RegistroAnaliticoUnificado mapearOtras(ResultSet rs) throws SQLException {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        r.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
        // Plain getLong is used because id_registro and id_fuente are never NULL in this query's
        // rows.
        r.setIdRegistroOtraFuente(rs.getLong("id_registro"));
        r.setIdFuenteOtra(rs.getLong("id_fuente"));
        r.setOrden(rs.getLong("orden"));
        r.setFechaHora(rs.getString("fecha_hora"));
        r.setNumeroA(rs.getString("nro_a"));
        r.setDireccionEvento(rs.getString("direccion_evento"));
        r.setNumeroB(rs.getString("nro_b"));
        r.setOrigenNormalizado(rs.getString("origen_normalizado"));
        r.setDestinoNormalizado(rs.getString("destino_normalizado"));
        r.setDuracionVolumen(rs.getString("duracion_volumen"));
        r.setImsi(rs.getString("imsi"));
        r.setImei(rs.getString("imei"));
        r.setIp(rs.getString("ip"));
        r.setTipoTrafico(rs.getString("tipo_trafico"));
        r.setEstadoSms(rs.getString("estado_sms"));
        r.setCelda(rs.getString("celda"));
        r.setDireccionCelda(rs.getString("direccion_celda"));
        r.setLocalidad(rs.getString("localidad"));
        r.setProvincia(rs.getString("provincia"));
        r.setLatitud(rs.getString("latitud"));
        r.setLongitud(rs.getString("longitud"));
        r.setRadioCobertura(rs.getString("radio_cobertura"));
        r.setAzimut(rs.getString("azimut"));
        r.setAperturaHorizontal(rs.getString("apertura_horizontal"));
        r.setProcedenciaImportacion(rs.getString("tipo_fuente"));
        r.setCriterioFuente(rs.getString("criterio"));
        r.setValorConsultadoFuente(rs.getString("valor_consultado"));
        r.setNombreArchivoFuente(rs.getString("nombre_archivo"));
        r.setFormatoOrigenFuente(rs.getString("formato_origen"));
        return r;
    }

    /**
     * Maps a row of the merged cursor; ids are read through longNullable because each branch sets
     * the other branch's ids to NULL.
     */
    private RegistroAnaliticoUnificado mapearRegistroCronologico(ResultSet rs) throws SQLException {
        RegistroAnaliticoUnificado r = new RegistroAnaliticoUnificado();
        boolean otra = "OTRAS".equalsIgnoreCase(rs.getString("origen_datos"));
        r.setOrigenDatos(otra
                ? OrigenRegistroAnalitico.OTRAS_FUENTES
                : OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
        r.setIdEvento(longNullable(rs, "id_evento"));
        r.setIdFuenteOtra(longNullable(rs, "id_fuente"));
        r.setIdRegistroOtraFuente(longNullable(rs, "id_registro"));
        r.setOrden(rs.getLong("orden"));
        r.setFechaHora(rs.getString("fecha_hora"));
        r.setFin(rs.getString("fin"));
        r.setModoOperacion(rs.getString("modo_operacion"));
        r.setNumeroA(rs.getString("nro_a"));
        r.setNumeroB(rs.getString("nro_b"));
        r.setDireccionEvento(rs.getString("direccion_evento"));
        r.setOrigenNormalizado(rs.getString("origen_normalizado"));
        r.setDestinoNormalizado(rs.getString("destino_normalizado"));
        r.setDuracionVolumen(rs.getString("duracion_volumen"));
        // Holds the detail value for call rows and '' for other-source rows.
        r.setNumeroIdentidadTecnica(rs.getString("abonado_tecnico"));
        r.setImsi(rs.getString("imsi"));
        r.setImei(rs.getString("imei"));
        r.setIp(rs.getString("ip"));
        r.setTipoTrafico(rs.getString("tipo_trafico"));
        r.setEstadoSms(rs.getString("estado_sms"));
        r.setCelda(rs.getString("celda"));
        r.setDireccionCelda(rs.getString("direccion_celda"));
        r.setLocalidad(rs.getString("localidad"));
        r.setProvincia(rs.getString("provincia"));
        r.setLatitud(rs.getString("latitud"));
        r.setLongitud(rs.getString("longitud"));
        r.setRadioCobertura(rs.getString("radio_cobertura"));
        r.setAzimut(rs.getString("azimut"));
        r.setAperturaHorizontal(rs.getString("apertura_horizontal"));
        r.setIdImportacionGeneral(longNullable(rs, "id_importacion_origen"));
        r.setFilaOrigenImportacionGeneral(longNullable(rs, "fila_origen_importacion"));
        r.setNombreArchivoImportacionGeneral(rs.getString("nombre_archivo_importacion"));
        r.setHashArchivoImportacionGeneral(rs.getString("hash_archivo_importacion"));
        r.setTipoFuenteImportacionGeneral(rs.getString("tipo_fuente_importacion"));
        r.setFechaImportacionGeneral(rs.getString("fecha_importacion_general"));
        r.setProcedenciaImportacion(rs.getString("procedencias"));
        r.setCriterioFuente(rs.getString("criterio"));
        r.setValorConsultadoFuente(rs.getString("valor_consultado"));
        r.setNombreArchivoFuente(rs.getString("nombre_archivo"));
        r.setFormatoOrigenFuente(rs.getString("formato_origen"));
        // Other-source rows carry an empty list, so only call rows receive abonado links.
        agregarIdsCsv(r, rs.getString("ids_abonados"));
        return r;
    }

    /**
     * Splits a comma list such as "3, 5" into 3 and 5; blank or null input adds nothing, and parts
     * that are not numbers are skipped.
     */
    private void agregarIdsCsv(RegistroAnaliticoUnificado r, String csv) {
        if (csv == null || csv.trim().isEmpty()) return;
        for (String parte : csv.split(",")) {
            try { r.agregarIdAbonadoRelacionado(Long.parseLong(parte.trim())); }
            catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Asks OtrasFuentesDAO whether the other-source schema exists, on a short-lived connection of
     * its own; a failure to connect is rethrown unchecked rather than treated as absent.
     */
    private boolean esquemaOtrasFuentesDisponible() {
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            return new OtrasFuentesDAO().existeEsquema(con);
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo comprobar el esquema de OTRAS FUENTES "
                    + "para el análisis unificado.", ex);
        }
    }

    /**
     * Keeps only non-null positive ids, drops duplicates and preserves first-seen order; e.g. [5,
     * null, 5, -1, 8] gives {5, 8}. A null collection gives an empty set.
     */
    private LinkedHashSet<Long> normalizarIds(Collection<Long> valores) {
        LinkedHashSet<Long> salida = new LinkedHashSet<>();
        if (valores == null) return salida;
        for (Long id : valores) {
            if (id != null && id > 0) salida.add(id);
        }
        return salida;
    }

    /**
     * Returns a comma-separated run of question marks, e.g. 3 gives "?,?,?" and 0 gives an empty
     * string.
     */
    private String marcadores(int cantidad) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cantidad; i++) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Trims both parts and inserts a space only when both are non-empty; e.g. "X" and "7" give "X
     * 7", null and "7" give "7".
     */
    private String combinarDireccion(String calle, String nro) {
        String c = calle == null ? "" : calle.trim();
        String n = nro == null ? "" : nro.trim();
        return (c + (c.isEmpty() || n.isEmpty() ? "" : " ") + n).trim();
    }

    /**
     * All three checks are needed: the detail join uses the table, the two linking columns on
     * eventos_celda, and the four value columns on the detail table; if any is missing, callers
     * fall back to empty technical fields.
     */
    private boolean existeDetalleTecnicoUniversal(Connection con) {
        if (!existeTabla(con, "detalle_importacion_universal")) return false;
        if (!existenColumnas(con, "eventos_celda", "id_importacion", "fila_origen_importacion")) {
            return false;
        }
        return existenColumnas(con, "detalle_importacion_universal",
                "id_importacion", "fila_origen", "abonado_fuente", "imei", "imsi", "ip");
    }

    /**
     * Comprueba si la tabla posee todas las columnas indicadas;
     * el análisis usa ese detalle como metadatos opcionales y no lo exige.
     */
    private boolean existenColumnas(Connection con,
                                    String tabla,
                                    String... requeridas) {
        // Missing connection, table name or column list counts as not present rather than raising
        // an error.
        if (con == null || tabla == null || tabla.trim().isEmpty()
                || requeridas == null || requeridas.length == 0) {
            return false;
        }
        // Names are trimmed and lower-cased with Locale.ROOT, so the match ignores case and does
        // not depend on the default locale.
        Set<String> pendientes = new LinkedHashSet<>();
        for (String requerida : requeridas) {
            if (requerida == null || requerida.trim().isEmpty()) continue;
            pendientes.add(requerida.trim().toLowerCase(Locale.ROOT));
        }
        if (pendientes.isEmpty()) return false;

        try (PreparedStatement ps = con.prepareStatement("PRAGMA table_info(" + tabla + ");");
             ResultSet rs = ps.executeQuery()) {
            // Each column found is crossed off; the loop stops as soon as nothing remains to find.
            while (rs.next() && !pendientes.isEmpty()) {
                String nombre = rs.getString("name");
                if (nombre != null) {
                    pendientes.remove(nombre.trim().toLowerCase(Locale.ROOT));
                }
            }
            return pendientes.isEmpty();
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Looks the trimmed name up in sqlite_master restricted to tables; any SQL error counts as a
     * missing table.
     */
    private boolean existeTabla(Connection con, String tabla) {
        if (con == null || tabla == null || tabla.trim().isEmpty()) return false;
        String sql = "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1;";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, tabla.trim());
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (SQLException ex) { return false; }
    }

    private void configurarLectura(Connection con) {
        if (con == null) return;
        try (PreparedStatement ps = con.prepareStatement("PRAGMA busy_timeout=15000;")) {
            ps.execute();
        } catch (SQLException ignored) {}
    }
}
