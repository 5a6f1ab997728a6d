/*
 * Reads the SQLite case database for a directed analysis. It resolves subscribers and technical
 * identifiers (IMEI, IMSI, IP) to phone numbers, and streams GENERAL call events and OTRAS FUENTES
 * rows one at a time to a consumer supplied by the caller. Each streaming method opens its own
 * connection and makes it read-only with configurarLectura. It builds SQL whose placeholder count
 * comes from the filter lists, binds values in the order the conditions were appended, and stops
 * as soon as the consumer returns false, passing that false back. Filtered variants switch to a
 * full scan when a number key has one to three digits or the weighted count of filter values
 * exceeds 700, and they return true without querying when no criterion is left. The nested index
 * class keeps one connection open so that temporary relation tables can be loaded once and then
 * queried for each BFS frontier; SQLExceptions are rethrown wrapped in RuntimeException.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.Analisis.AbonadoResueltoEntidad360;
import Modelo.Analisis.AsociacionTecnicaEntidad360;
import Modelo.Analisis.ConsumidorRegistroAnalitico;
import Modelo.Analisis.ConsumidorRegistroRelacionSocial360;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.RegistroRelacionSocial360;
import Modelo.Analisis.TipoIdentificadorEntidad360;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Explorador Entidad 360 con soporte BFS por relaciones y anclaje en identidades técnicas. */ 
public final class ExploradorEntidad360DAO { public List<AbonadoResueltoEntidad360> buscarAbonados(String termino, String claveNormalizada) { List<AbonadoResueltoEntidad360> salida = new ArrayList<>(); String t = limpiar(termino), k = limpiar(claveNormalizada); if (t.isEmpty() && k.isEmpty()) return salida;
// The term and the key are matched independently and their clauses are ORed. The trimmed term is
// compared, ignoring case, with the alias, the displayed number and the original number of any
// alias row. The key must equal either normalized key, ignoring case. The LEFT JOIN yields one row
// per alias, so DISTINCT collapses a subscriber matched through several aliases. Only rows with
// activo=1 qualify, and results come in id order.
String sql = "SELECT DISTINCT a.id_abonado,a.numero_mostrado,a.clave_normalizada,a.alias FROM abonados a " + "LEFT JOIN abonado_aliases aa ON aa.id_abonado=a.id_abonado WHERE a.activo=1 AND (" + "upper(trim(COALESCE(a.alias,'')))=upper(trim(?)) OR " + "upper(trim(COALESCE(a.numero_mostrado,'')))=upper(trim(?)) OR " + "a.clave_normalizada=? COLLATE NOCASE OR aa.clave_normalizada=? COLLATE NOCASE OR " + "upper(trim(COALESCE(aa.numero_original,'')))=upper(trim(?))) ORDER BY a.id_abonado;";
// Empty inputs are bound as SQL NULL, and a comparison with NULL is never true, so a blank term
// cannot match every empty alias or number. Placeholders 1, 2 and 5 take the term and 3 and 4 take
// the key, following their order in the SQL above. With only a key supplied, just the two
// normalized-key clauses can match.
try (Connection con = ConexionSQLite.obtenerConexion(); PreparedStatement ps = con.prepareStatement(sql)) { configurarLectura(con); String tb = t.isEmpty() ? null : t, kb = k.isEmpty() ? null : k; ps.setString(1, tb); ps.setString(2, tb); ps.setString(3, kb); ps.setString(4, kb); ps.setString(5, tb); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) { AbonadoResueltoEntidad360 a = new AbonadoResueltoEntidad360(); a.setIdAbonado(rs.getLong("id_abonado")); a.setNumeroMostrado(rs.getString("numero_mostrado")); a.setClaveNormalizada(rs.getString("clave_normalizada")); a.setAlias(rs.getString("alias")); salida.add(a); } } } catch (SQLException ex) { throw new RuntimeException("No se pudieron resolver abonados para el ANÁLISIS DIRIGIDO.", ex); } return salida; }

/** Busca números asociados directamente a IMEI, IMSI o IP en detalle técnico de GENERAL y OTRAS FUENTES. */ 
public List<AsociacionTecnicaEntidad360> buscarAsociacionesTecnicas(String valor) { return buscarAsociacionesTecnicas(valor, true, true, Collections.<Long>emptyList(), true); }

/** Variante con opciones de fuente. */ 
public List<AsociacionTecnicaEntidad360> buscarAsociacionesTecnicas(String valor, boolean incluirGeneral, boolean incluirOtrasFuentes, Collection<Long> idsFuentesOtras, boolean incluirTodasFuentesOtras) { String v = limpiar(valor); List<AsociacionTecnicaEntidad360> salida = new ArrayList<>(); if (v.isEmpty()) return salida;
// The same value is tried against all three columns, so a string stored both as IMEI and as IP
// yields two typed associations. OTRAS FUENTES is searched before GENERAL, and
// deduplicarAsociaciones keeps the first of equal entries, so an association found in both keeps
// its OTRAS FUENTES instance and position. GENERAL is consulted only when the universal detail
// table and its link columns exist.
try (Connection con = ConexionSQLite.obtenerConexion()) { configurarLectura(con); if (incluirOtrasFuentes) { buscarTecnicaOtras(con, "imei", TipoIdentificadorEntidad360.IMEI, v, salida, idsFuentesOtras, incluirTodasFuentesOtras); buscarTecnicaOtras(con, "imsi", TipoIdentificadorEntidad360.IMSI, v, salida, idsFuentesOtras, incluirTodasFuentesOtras); buscarTecnicaOtras(con, "ip", TipoIdentificadorEntidad360.IP, v, salida, idsFuentesOtras, incluirTodasFuentesOtras); } if (incluirGeneral && existeDetalleTecnicoUniversal(con)) { buscarTecnicaGeneral(con, "imei", TipoIdentificadorEntidad360.IMEI, v, salida); buscarTecnicaGeneral(con, "imsi", TipoIdentificadorEntidad360.IMSI, v, salida); buscarTecnicaGeneral(con, "ip", TipoIdentificadorEntidad360.IP, v, salida); } return deduplicarAsociaciones(salida); } catch (SQLException ex) { throw new RuntimeException("No se pudo resolver la identidad técnica solicitada.", ex); } }

/**
 * Returns silently when the table lacks the column, so only a column name that exists in
 * registros_otras_fuentes reaches the SQL text it is spliced into. When specific sources are
 * requested but none is valid after idsValidos, nothing is searched. The number is the trimmed
 * normalized origin when non-blank, else nro_a, and rows where both are blank are excluded. The
 * value is bound first and the source ids after it, and each call reads at most 5000 distinct
 * numbers.
 */
private void buscarTecnicaOtras(Connection con, String columna, TipoIdentificadorEntidad360 tipo, String valor, List<AsociacionTecnicaEntidad360> salida, Collection<Long> idsFuentesOtras, boolean incluirTodasFuentesOtras) throws SQLException { if (!existeColumna(con, "registros_otras_fuentes", columna)) return; List<Long> ids = idsValidos(idsFuentesOtras); if (!incluirTodasFuentesOtras && ids.isEmpty()) return; StringBuilder sql = new StringBuilder("SELECT DISTINCT COALESCE(NULLIF(trim(origen_normalizado),''),nro_a) AS numero FROM registros_otras_fuentes WHERE trim(COALESCE(" + columna + ",''))=? COLLATE NOCASE "); if (!incluirTodasFuentesOtras) sql.append("AND id_fuente IN (").append(marcadores(ids.size())).append(") "); sql.append("AND trim(COALESCE(COALESCE(NULLIF(trim(origen_normalizado),''),nro_a),''))<>'' LIMIT 5000;"); try (PreparedStatement ps = con.prepareStatement(sql.toString())) { int pos = 1; ps.setString(pos++, valor); if (!incluirTodasFuentesOtras) for (Long id : ids) ps.setLong(pos++, id); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) agregarAsociacion(salida, tipo, valor, rs.getString("numero")); } } }

/**
 * When eventos_celda carries the import id and the source row, each detail row is joined to its
 * event, so a blank abonado_fuente falls back to the event's origen; otherwise only abonado_fuente
 * is used. The LEFT JOIN keeps detail rows that have no event, and the final condition drops rows
 * where neither column gives a number. The column is checked for existence before it is placed in
 * the SQL, and results are capped at 5000.
 */
private void buscarTecnicaGeneral(Connection con, String columna, TipoIdentificadorEntidad360 tipo, String valor, List<AsociacionTecnicaEntidad360> salida) throws SQLException { if (!existeColumna(con, "detalle_importacion_universal", columna)) return; boolean puedeVincularEvento = existeColumna(con, "eventos_celda", "id_importacion") && existeColumna(con, "eventos_celda", "fila_origen_importacion"); final String sql; if (puedeVincularEvento) { sql = "SELECT DISTINCT COALESCE(NULLIF(trim(d.abonado_fuente),''),e.origen) AS numero " + "FROM detalle_importacion_universal d LEFT JOIN eventos_celda e " + "ON e.id_importacion=d.id_importacion AND e.fila_origen_importacion=d.fila_origen " + "WHERE trim(COALESCE(d." + columna + ",''))=? COLLATE NOCASE " + "AND trim(COALESCE(COALESCE(NULLIF(trim(d.abonado_fuente),''),e.origen),''))<>'' LIMIT 5000;"; } else { sql = "SELECT DISTINCT abonado_fuente AS numero FROM detalle_importacion_universal " + "WHERE trim(COALESCE(" + columna + ",''))=? COLLATE NOCASE AND trim(COALESCE(abonado_fuente,''))<>'' LIMIT 5000;"; } try (PreparedStatement ps = con.prepareStatement(sql)) { ps.setString(1, valor); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) agregarAsociacion(salida, tipo, valor, rs.getString("numero")); } } }

/**
 * Trims the number and skips it when blank. Type and value are set on every entry, and
 * deduplicarAsociaciones relies on that when it builds its key.
 */
private void agregarAsociacion(List<AsociacionTecnicaEntidad360> salida, TipoIdentificadorEntidad360 tipo, String valor, String numero) { String n = limpiar(numero); if (n.isEmpty()) return; AsociacionTecnicaEntidad360 a = new AsociacionTecnicaEntidad360(); a.setTipo(tipo); a.setValor(valor); a.setNumero(n); salida.add(a); }

/**
 * The key joins the type name, the upper-cased value and the upper-cased number, so IMEI|ABC|123
 * and IMEI|abc|123 collapse into one entry while the same number under IMSI stays separate.
 * putIfAbsent into a LinkedHashMap keeps the first entry and the insertion order, so results
 * follow the caller's search order.
 */
private List<AsociacionTecnicaEntidad360> deduplicarAsociaciones(List<AsociacionTecnicaEntidad360> origen) { Map<String,AsociacionTecnicaEntidad360> unicos = new LinkedHashMap<>(); for (AsociacionTecnicaEntidad360 a : origen) { if (a == null) continue; String k = a.getTipo().name() + "|" + a.getValor().toUpperCase() + "|" + a.getNumero().toUpperCase(); unicos.putIfAbsent(k,a); } return new ArrayList<>(unicos.values()); }

/** Recorre candidatos SQL filtrados por identidades / números. */ 
public boolean recorrerCoincidentes(boolean incluirGeneral, boolean incluirOtrasFuentes, Collection<Long> idsFuentesOtras, boolean incluirTodasFuentesOtras, Collection<Long> idsAbonados, Collection<String> clavesNumero, Collection<String> imei, Collection<String> imsi, Collection<String> ip, ConsumidorRegistroAnalitico consumidor) { if (consumidor == null) throw new IllegalArgumentException("El consumidor es obligatorio."); List<Long> abonados = idsValidos(idsAbonados); List<String> patrones = patronesNumero(clavesNumero); List<String> imeis = textosValidos(imei), imsis = textosValidos(imsi), ips = textosValidos(ip); if (tieneClaveNumeroNoPrefiltrable(clavesNumero)) return recorrerTodo(incluirGeneral, incluirOtrasFuentes, idsFuentesOtras, incluirTodasFuentesOtras, consumidor); boolean hayCriterio = !abonados.isEmpty() || !patrones.isEmpty() || !imeis.isEmpty() || !imsis.isEmpty() || !ips.isEmpty(); if (!hayCriterio) return true; int carga = abonados.size() + patrones.size() * 2 + imeis.size() + imsis.size() + ips.size(); if (carga > 700) return recorrerTodo(incluirGeneral, incluirOtrasFuentes, idsFuentesOtras, incluirTodasFuentesOtras, consumidor); if (incluirGeneral && !recorrerCoincidentesGeneral(abonados, patrones, imeis, imsis, ips, consumidor)) return false; return !incluirOtrasFuentes || recorrerCoincidentesOtras(idsFuentesOtras, incluirTodasFuentesOtras, patrones, imeis, imsis, ips, consumidor); }

/**
 * Reached from recorrerCoincidentes only after its fallbacks have been ruled out. The load there
 * is subscribers plus 2 per pattern plus technical values, which is the placeholder count of this
 * query; above 700 the full scan is used instead. Conditions are ORed, so an event qualifies
 * through a subscriber link, a pattern on origen or destino, or a detail row with a matching IMEI,
 * IMSI or IP. Technical values are dropped when the detail table is absent, and if no condition
 * remains the method returns true without querying.
 */
private boolean recorrerCoincidentesGeneral(List<Long> abonados, List<String> patrones, List<String> imeis, List<String> imsis, List<String> ips, ConsumidorRegistroAnalitico consumidor) { try (Connection con = ConexionSQLite.obtenerConexion()) { configurarLectura(con); boolean detalle = existeDetalleTecnicoUniversal(con); String cam = detalle ? "MAX(d.abonado_fuente) AS abonado_tecnico,MAX(d.imsi) AS imsi,MAX(d.imei) AS imei,MAX(d.ip) AS ip," : "'' AS abonado_tecnico,'' AS imsi,'' AS imei,'' AS ip,"; String join = detalle ? "LEFT JOIN detalle_importacion_universal d ON d.id_importacion=e.id_importacion AND d.fila_origen=e.fila_origen_importacion " : ""; List<String> condiciones = new ArrayList<>(); if (!abonados.isEmpty()) condiciones.add("EXISTS (SELECT 1 FROM evento_abonado eaf WHERE eaf.id_evento=e.id_evento AND eaf.id_abonado IN (" + marcadores(abonados.size()) + "))"); for (int i=0;i<patrones.size();i++) condiciones.add("(COALESCE(e.origen,'') LIKE ? OR COALESCE(e.destino,'') LIKE ?)"); if (detalle) { List<String> tecnicas = new ArrayList<>(); if (!imeis.isEmpty()) tecnicas.add("trim(COALESCE(dt.imei,'')) COLLATE NOCASE IN (" + marcadores(imeis.size()) + ")"); if (!imsis.isEmpty()) tecnicas.add("trim(COALESCE(dt.imsi,'')) COLLATE NOCASE IN (" + marcadores(imsis.size()) + ")"); if (!ips.isEmpty()) tecnicas.add("trim(COALESCE(dt.ip,'')) COLLATE NOCASE IN (" + marcadores(ips.size()) + ")"); if (!tecnicas.isEmpty()) condiciones.add("EXISTS (SELECT 1 FROM detalle_importacion_universal dt WHERE dt.id_importacion=e.id_importacion AND dt.fila_origen=e.fila_origen_importacion AND (" + String.join(" OR ", tecnicas) + "))"); } if (condiciones.isEmpty()) return true; String sql="SELECT e.id_evento,e.orden,e.id_celda,e.calle,e.nro,e.localidad,e.provincia,e.latitud,e.longitud,e.azimut,e.radio_cobertura,e.apertura,e.origen,e.destino,e.inicio,e.fin,e.modo_operacion," + cam + "GROUP_CONCAT(DISTINCT ea.id_abonado) AS ids_abonados,GROUP_CONCAT(DISTINCT i.tipo_fuente) AS procedencias " + "FROM eventos_celda e LEFT JOIN evento_abonado ea ON ea.id_evento=e.id_evento LEFT JOIN importaciones i ON i.id_importacion=ea.id_importacion " + join + "WHERE (" + String.join(" OR ", condiciones) + ") GROUP BY e.id_evento ORDER BY e.id_evento;"; try (PreparedStatement ps = con.prepareStatement(sql)) { int pos=1; for (Long id : abonados) ps.setLong(pos++,id); for (String p : patrones) { ps.setString(pos++,p); ps.setString(pos++,p);} if (detalle) { for (String v : imeis) ps.setString(pos++,v); for (String v : imsis) ps.setString(pos++,v); for (String v : ips) ps.setString(pos++,v);} ps.setFetchSize(2048); try (ResultSet rs=ps.executeQuery()) { while(rs.next()) if(!consumidor.aceptar(mapearGeneral(rs))) return false; } } return true; } catch(SQLException ex) { throw new RuntimeException("No se pudieron recorrer los candidatos de GENERAL para el ANÁLISIS DIRIGIDO.",ex);} }

/**
 * Subscriber ids play no part here; only number patterns and technical values filter these rows.
 * Patterns come from patronesNumero: a leading '%' and then each digit followed by '%', so "11-22"
 * gives "%1%1%2%2%", which matches those digits in order with anything between them. The source
 * filter is prepended and ANDed with the ORed criteria, so its ids are bound first. Restricted
 * sources with no valid id return true without touching the database.
 */
private boolean recorrerCoincidentesOtras(Collection<Long> idsFuentesOtras, boolean incluirTodasFuentesOtras, List<String> patrones, List<String> imeis, List<String> imsis, List<String> ips, ConsumidorRegistroAnalitico consumidor) { List<Long> ids=idsValidos(idsFuentesOtras); if(!incluirTodasFuentesOtras&&ids.isEmpty())return true; List<String> condiciones=new ArrayList<>(); String na="COALESCE(NULLIF(trim(r.origen_normalizado),''),r.nro_a,'')", nb="COALESCE(NULLIF(trim(r.destino_normalizado),''),r.nro_b,'')"; for(int i=0;i<patrones.size();i++)condiciones.add("("+na+" LIKE ? OR "+nb+" LIKE ?)"); if(!imeis.isEmpty())condiciones.add("trim(COALESCE(r.imei,'')) COLLATE NOCASE IN ("+marcadores(imeis.size())+")"); if(!imsis.isEmpty())condiciones.add("trim(COALESCE(r.imsi,'')) COLLATE NOCASE IN ("+marcadores(imsis.size())+")"); if(!ips.isEmpty())condiciones.add("trim(COALESCE(r.ip,'')) COLLATE NOCASE IN ("+marcadores(ips.size())+")"); if(condiciones.isEmpty())return true; StringBuilder sql=new StringBuilder("SELECT r.id_registro,r.id_fuente,r.orden,r.fecha_hora,r.nro_a,r.direccion_evento,r.nro_b,r.origen_normalizado,r.destino_normalizado,r.duracion_volumen,r.imsi,r.imei,r.ip,r.tipo_trafico,r.estado_sms,r.celda,r.direccion_celda,r.localidad,r.provincia,r.latitud,r.longitud,r.radio_cobertura,r.azimut,r.apertura_horizontal,f.tipo_fuente,f.criterio,f.valor_consultado,f.nombre_archivo,f.formato_origen FROM registros_otras_fuentes r INNER JOIN otras_fuentes f ON f.id_fuente=r.id_fuente WHERE "); if(!incluirTodasFuentesOtras)sql.append("r.id_fuente IN (").append(marcadores(ids.size())).append(") AND "); sql.append("(").append(String.join(" OR ",condiciones)).append(") ").append("ORDER BY r.id_fuente,r.id_registro;"); try(Connection con=ConexionSQLite.obtenerConexion()){configurarLectura(con); try(PreparedStatement ps=con.prepareStatement(sql.toString())){int pos=1; if(!incluirTodasFuentesOtras)for(Long id:ids)ps.setLong(pos++,id); for(String p:patrones){ps.setString(pos++,p);ps.setString(pos++,p);} for(String v:imeis)ps.setString(pos++,v); for(String v:imsis)ps.setString(pos++,v); for(String v:ips)ps.setString(pos++,v); ps.setFetchSize(2048); try(ResultSet rs=ps.executeQuery()){while(rs.next())if(!consumidor.aceptar(mapearOtras(rs)))return false;}} return true;}catch(SQLException ex){throw new RuntimeException("No se pudieron recorrer los candidatos de OTRAS FUENTES para el ANÁLISIS DIRIGIDO.",ex);} }

/** Convierte una clave visible numérica a un patrón LIKE tolerante, con '%' antes y después de cada dígito. */ 
private List<String> patronesNumero(Collection<String> claves) { List<String> salida = new ArrayList<>(); if (claves==null) return salida; for (String clave : claves) { String v=limpiar(clave); if(v.isEmpty()) continue; StringBuilder digitos=new StringBuilder(); for(int i=0;i<v.length();i++){char c=v.charAt(i);if(c>='0'&&c<='9')digitos.append(c);} if(digitos.length()<4) continue; StringBuilder patron=new StringBuilder("%"); for(int i=0;i<digitos.length();i++)patron.append(digitos.charAt(i)).append('%'); String p=patron.toString(); if(!salida.contains(p))salida.add(p); } return salida; }

/** Determina si alguna clave numérica contiene una secuencia de dígitos demasiado corta para usarla en LIKE SQL. */ 
private boolean tieneClaveNumeroNoPrefiltrable(Collection<String> claves) { if (claves==null) return false; for (String clave : claves) { String v=limpiar(clave); if(v.isEmpty()) continue; int digitos=0; for(int i=0;i<v.length();i++){char c=v.charAt(i);if(c>='0'&&c<='9')digitos++;} if(digitos>0&&digitos<4) return true; } return false; }

/**
 * Trims each value, drops null and blank ones, and removes exact duplicates while keeping
 * first-seen order. The comparison is case-sensitive, so "ab" and "AB" both stay, even though the
 * SQL later compares with NOCASE.
 */
private List<String> textosValidos(Collection<String> valores) { List<String> salida=new ArrayList<>(); if(valores==null)return salida; for(String valor:valores){String v=limpiar(valor);if(!v.isEmpty()&&!salida.contains(v))salida.add(v);} return salida; }

/** Recorre GENERAL y OTRAS FUENTES sin acumular el conjunto completo en memoria. */ 
public boolean recorrerTodo(ConsumidorRegistroAnalitico consumidor) { return recorrerTodo(true, true, Collections.<Long>emptyList(), true, consumidor); }

/** Variante con opciones de fuente. */ 
public boolean recorrerTodo(boolean incluirGeneral, boolean incluirOtrasFuentes, Collection<Long> idsFuentesOtras, boolean incluirTodasFuentesOtras, ConsumidorRegistroAnalitico consumidor) { if(consumidor==null)throw new IllegalArgumentException("El consumidor es obligatorio."); if(incluirGeneral&&!recorrerTodoGeneral(consumidor))return false; return !incluirOtrasFuentes||recorrerTodoOtras(idsFuentesOtras,incluirTodasFuentesOtras,consumidor); }

/** Recorre GENERAL con el join técnico de detalle_importacion_universal cuando existe. */ 
public boolean recorrerTodoGeneral(ConsumidorRegistroAnalitico consumidor) { try (Connection con = ConexionSQLite.obtenerConexion()) { configurarLectura(con); boolean detalle = existeDetalleTecnicoUniversal(con); String cam = detalle ? "MAX(d.abonado_fuente) AS abonado_tecnico,MAX(d.imsi) AS imsi,MAX(d.imei) AS imei,MAX(d.ip) AS ip," : "'' AS abonado_tecnico,'' AS imsi,'' AS imei,'' AS ip,"; String join = detalle ? "LEFT JOIN detalle_importacion_universal d ON d.id_importacion=e.id_importacion AND d.fila_origen=e.fila_origen_importacion " : ""; String sql = "SELECT e.id_evento,e.orden,e.id_celda,e.calle,e.nro,e.localidad,e.provincia,e.latitud,e.longitud," + "e.azimut,e.radio_cobertura,e.apertura,e.origen,e.destino,e.inicio,e.fin,e.modo_operacion," + cam + "GROUP_CONCAT(DISTINCT ea.id_abonado) AS ids_abonados,GROUP_CONCAT(DISTINCT i.tipo_fuente) AS procedencias " + "FROM eventos_celda e LEFT JOIN evento_abonado ea ON ea.id_evento=e.id_evento " + "LEFT JOIN importaciones i ON i.id_importacion=ea.id_importacion " + join + "GROUP BY e.id_evento ORDER BY e.id_evento;"; try (PreparedStatement ps = con.prepareStatement(sql)) { ps.setFetchSize(4096); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) if (!consumidor.aceptar(mapearGeneral(rs))) return false; } } return true; } catch (SQLException ex) { throw new RuntimeException("No se pudo recorrer GENERAL para el ANÁLISIS DIRIGIDO.", ex); } }

/** Recorre todas las filas normalizadas de OTRAS FUENTES sin cargarlas en memoria completa. */ 
public boolean recorrerTodoOtras(ConsumidorRegistroAnalitico consumidor) { return recorrerTodoOtras(Collections.<Long>emptyList(), true, consumidor); }

/**
 * With restricted sources and no valid id there are no rows, so the method returns true at once.
 * Otherwise every row of the selected sources is inner-joined to its source metadata and streamed
 * in source order, then record order; a row whose source row is missing is left out by the join.
 * The consumer receives one mapped record at a time, and a false reply ends the scan with false.
 */
public boolean recorrerTodoOtras(Collection<Long> idsFuentesOtras, boolean incluirTodasFuentesOtras, ConsumidorRegistroAnalitico consumidor) { List<Long> ids = idsValidos(idsFuentesOtras); if (!incluirTodasFuentesOtras && ids.isEmpty()) return true; StringBuilder sql = new StringBuilder("SELECT r.id_registro,r.id_fuente,r.orden,r.fecha_hora,r.nro_a,r.direccion_evento,r.nro_b," + "r.origen_normalizado,r.destino_normalizado,r.duracion_volumen,r.imsi,r.imei,r.ip,r.tipo_trafico,r.estado_sms," + "r.celda,r.direccion_celda,r.localidad,r.provincia,r.latitud,r.longitud,r.radio_cobertura,r.azimut,r.apertura_horizontal," + "f.tipo_fuente,f.criterio,f.valor_consultado,f.nombre_archivo,f.formato_origen " + "FROM registros_otras_fuentes r INNER JOIN otras_fuentes f ON f.id_fuente=r.id_fuente "); if (!incluirTodasFuentesOtras) sql.append("WHERE r.id_fuente IN (").append(marcadores(ids.size())).append(") "); sql.append("ORDER BY r.id_fuente,r.id_registro;"); try (Connection con = ConexionSQLite.obtenerConexion()) { configurarLectura(con); try (PreparedStatement ps = con.prepareStatement(sql.toString())) { int pos=1; if(!incluirTodasFuentesOtras){for(Long id:ids)ps.setLong(pos++,id);} ps.setFetchSize(4096); try (ResultSet rs=ps.executeQuery()){while(rs.next()) if(!consumidor.aceptar(mapearOtras(rs))) return false;}} return true; } catch(SQLException ex){throw new RuntimeException("No se pudo recorrer OTRAS FUENTES para el ANÁLISIS DIRIGIDO.",ex);} }

/** Recorre candidatos filtrados y los entrega ordenados por fecha / hora / origen / id. */
public boolean recorrerCoincidentesOrdenadoTemporalmente(boolean incluirGeneral,boolean incluirOtrasFuentes,Collection<Long> idsFuentesOtras,boolean incluirTodasFuentesOtras,Collection<Long> idsAbonados,Collection<String> clavesNumero,Collection<String> imei,Collection<String> imsi,Collection<String> ip,ConsumidorRegistroAnalitico consumidor){if(consumidor==null)throw new IllegalArgumentException("El consumidor temporal dirigido es obligatorio.");if(!incluirGeneral&&!incluirOtrasFuentes)return true;List<Long> abonados=idsValidos(idsAbonados);List<Long> idsFuentes=idsValidos(idsFuentesOtras);List<String> patrones=patronesNumero(clavesNumero);List<String> imeis=textosValidos(imei);List<String> imsis=textosValidos(imsi);List<String> ips=textosValidos(ip);if(tieneClaveNumeroNoPrefiltrable(clavesNumero))return recorrerTodoOrdenadoTemporalmente(incluirGeneral,incluirOtrasFuentes,idsFuentesOtras,incluirTodasFuentesOtras,consumidor);boolean hayCriterio=!abonados.isEmpty()||!patrones.isEmpty()||!imeis.isEmpty()||!imsis.isEmpty()||!ips.isEmpty();if(!hayCriterio)return true;int carga=abonados.size()+patrones.size()*5+(imeis.size()+imsis.size()+ips.size())*2+(incluirOtrasFuentes&&!incluirTodasFuentesOtras?idsFuentes.size():0);if(carga>700)return recorrerTodoOrdenadoTemporalmente(incluirGeneral,incluirOtrasFuentes,idsFuentesOtras,incluirTodasFuentesOtras,consumidor);if(incluirOtrasFuentes&&!incluirTodasFuentesOtras&&idsFuentes.isEmpty())incluirOtrasFuentes=false;try(Connection con=ConexionSQLite.obtenerConexion()){configurarLectura(con);boolean detalle=incluirGeneral&&existeDetalleTecnicoUniversal(con);List<String> partes=new ArrayList<>();List<EnlazadorParametros> enlazadores=new ArrayList<>();if(incluirGeneral){List<String> condiciones=new ArrayList<>();if(!abonados.isEmpty())condiciones.add("EXISTS (SELECT 1 FROM evento_abonado eaf WHERE eaf.id_evento=e.id_evento AND eaf.id_abonado IN ("+marcadores(abonados.size())+"))");for(int i=0;i<patrones.size();i++)condiciones.add("(COALESCE(e.origen,'') LIKE ? OR COALESCE(e.destino,'') LIKE ?)");if(detalle&&!patrones.isEmpty()){List<String> numerosTecnicos=new ArrayList<>();for(int i=0;i<patrones.size();i++)numerosTecnicos.add("COALESCE(dt.abonado_fuente,'') LIKE ?");condiciones.add("EXISTS (SELECT 1 FROM detalle_importacion_universal dt WHERE dt.id_importacion=e.id_importacion AND dt.fila_origen=e.fila_origen_importacion AND ("+String.join(" OR ",numerosTecnicos)+"))");}if(detalle){List<String> tecnicas=new ArrayList<>();if(!imeis.isEmpty())tecnicas.add("trim(COALESCE(dt.imei,'')) COLLATE NOCASE IN ("+marcadores(imeis.size())+")");if(!imsis.isEmpty())tecnicas.add("trim(COALESCE(dt.imsi,'')) COLLATE NOCASE IN ("+marcadores(imsis.size())+")");if(!ips.isEmpty())tecnicas.add("trim(COALESCE(dt.ip,'')) COLLATE NOCASE IN ("+marcadores(ips.size())+")");if(!tecnicas.isEmpty())condiciones.add("EXISTS (SELECT 1 FROM detalle_importacion_universal dt WHERE dt.id_importacion=e.id_importacion AND dt.fila_origen=e.fila_origen_importacion AND ("+String.join(" OR ",tecnicas)+"))");}if(!condiciones.isEmpty()){String cam=detalle?"MAX(d.abonado_fuente) AS abonado_tecnico,MAX(d.imsi) AS imsi,MAX(d.imei) AS imei,MAX(d.ip) AS ip,":"'' AS abonado_tecnico,'' AS imsi,'' AS imei,'' AS ip,";String join=detalle?"LEFT JOIN detalle_importacion_universal d ON d.id_importacion=e.id_importacion AND d.fila_origen=e.fila_origen_importacion ":"";partes.add("SELECT 'GENERAL' AS origen_datos,e.id_evento AS id_evento,NULL AS id_registro,NULL AS id_fuente,e.orden AS orden,"+"e.inicio AS fecha_hora,e.fin AS fin,e.modo_operacion AS modo_operacion,e.origen AS nro_a,e.destino AS nro_b,"+"'' AS direccion_evento,e.origen AS origen_normalizado,e.destino AS destino_normalizado,'' AS duracion_volumen,"+cam+"'' AS tipo_trafico,'' AS estado_sms,e.id_celda AS celda,trim(COALESCE(e.calle,'')||' '||COALESCE(e.nro,'')) AS direccion_celda,"+"e.localidad AS localidad,e.provincia AS provincia,e.latitud AS latitud,e.longitud AS longitud,e.radio_cobertura AS radio_cobertura,"+"e.azimut AS azimut,e.apertura AS apertura_horizontal,GROUP_CONCAT(DISTINCT ea.id_abonado) AS ids_abonados,"+"GROUP_CONCAT(DISTINCT i.tipo_fuente) AS procedencia,'' AS criterio,'' AS valor_consultado,'' AS nombre_archivo,"+"'' AS formato_origen,"+expresionOrdenFecha("e.inicio")+" AS clave_fecha "+"FROM eventos_celda e LEFT JOIN evento_abonado ea ON ea.id_evento=e.id_evento "+"LEFT JOIN importaciones i ON i.id_importacion=ea.id_importacion "+join+"WHERE ("+String.join(" OR ",condiciones)+") GROUP BY e.id_evento");enlazadores.add((ps,pos)->{int p=pos;for(Long id:abonados)ps.setLong(p++,id);for(String patron:patrones){ps.setString(p++,patron);ps.setString(p++,patron);}if(detalle){for(String patron:patrones)ps.setString(p++,patron);for(String v:imeis)ps.setString(p++,v);for(String v:imsis)ps.setString(p++,v);for(String v:ips)ps.setString(p++,v);}return p;});}}if(incluirOtrasFuentes){List<String> condiciones=new ArrayList<>();String na="COALESCE(NULLIF(trim(r.origen_normalizado),''),r.nro_a,'')";String nb="COALESCE(NULLIF(trim(r.destino_normalizado),''),r.nro_b,'')";for(int i=0;i<patrones.size();i++)condiciones.add("("+na+" LIKE ? OR "+nb+" LIKE ?)");if(!imeis.isEmpty())condiciones.add("trim(COALESCE(r.imei,'')) COLLATE NOCASE IN ("+marcadores(imeis.size())+")");if(!imsis.isEmpty())condiciones.add("trim(COALESCE(r.imsi,'')) COLLATE NOCASE IN ("+marcadores(imsis.size())+")");if(!ips.isEmpty())condiciones.add("trim(COALESCE(r.ip,'')) COLLATE NOCASE IN ("+marcadores(ips.size())+")");if(!condiciones.isEmpty()){StringBuilder otras=new StringBuilder("SELECT 'OTRAS' AS origen_datos,NULL AS id_evento,r.id_registro AS id_registro,r.id_fuente AS id_fuente,r.orden AS orden,"+"r.fecha_hora AS fecha_hora,'' AS fin,'' AS modo_operacion,r.nro_a AS nro_a,r.nro_b AS nro_b,r.direccion_evento AS direccion_evento,"+"r.origen_normalizado AS origen_normalizado,r.destino_normalizado AS destino_normalizado,r.duracion_volumen AS duracion_volumen,"+"'' AS abonado_tecnico,r.imsi AS imsi,r.imei AS imei,r.ip AS ip,r.tipo_trafico AS tipo_trafico,r.estado_sms AS estado_sms,"+"r.celda AS celda,r.direccion_celda AS direccion_celda,r.localidad AS localidad,r.provincia AS provincia,r.latitud AS latitud,"+"r.longitud AS longitud,r.radio_cobertura AS radio_cobertura,r.azimut AS azimut,r.apertura_horizontal AS apertura_horizontal,"+"'' AS ids_abonados,f.tipo_fuente AS procedencia,f.criterio AS criterio,f.valor_consultado AS valor_consultado,"+"f.nombre_archivo AS nombre_archivo,f.formato_origen AS formato_origen,"+expresionOrdenFecha("r.fecha_hora")+" AS clave_fecha "+"FROM registros_otras_fuentes r INNER JOIN otras_fuentes f ON f.id_fuente=r.id_fuente "+"WHERE ");if(!incluirTodasFuentesOtras)otras.append("r.id_fuente IN (").append(marcadores(idsFuentes.size())).append(") AND ");otras.append('(').append(String.join(" OR ",condiciones)).append(')');partes.add(otras.toString());enlazadores.add((ps,pos)->{int p=pos;if(!incluirTodasFuentesOtras)for(Long id:idsFuentes)ps.setLong(p++,id);for(String patron:patrones){ps.setString(p++,patron);ps.setString(p++,patron);}for(String v:imeis)ps.setString(p++,v);for(String v:imsis)ps.setString(p++,v);for(String v:ips)ps.setString(p++,v);return p;});}}if(partes.isEmpty())return true;String sql="SELECT * FROM ("+String.join(" UNION ALL ",partes)+") ORDER BY clave_fecha,origen_datos,id_fuente,orden,id_evento,id_registro;";try(PreparedStatement ps=con.prepareStatement(sql)){int pos=1;for(EnlazadorParametros enlazador:enlazadores)pos=enlazador.enlazar(ps,pos);ps.setFetchSize(4096);try(ResultSet rs=ps.executeQuery()){while(rs.next()){RegistroAnaliticoUnificado r=mapearOrdenado(rs);if(!consumidor.aceptar(r))return false;}}}return true;}catch(SQLException ex){throw new RuntimeException("No se pudieron recorrer cronológicamente los candidatos del ANÁLISIS DIRIGIDO.",ex);}}

/**
 * Streams every GENERAL event and every OTRAS FUENTES row, merged into one chronological order.
 */
public boolean recorrerTodoOrdenadoTemporalmente(ConsumidorRegistroAnalitico consumidor) { return recorrerTodoOrdenadoTemporalmente(true, true, Collections.<Long>emptyList(), true, consumidor); }

/** Une GENERAL y OTRAS FUENTES en SQLite y las entrega ordenadas temporalmente sin materializar todo BELDELOR. */ 
public boolean recorrerTodoOrdenadoTemporalmente(boolean incluirGeneral, boolean incluirOtrasFuentes, Collection<Long> idsFuentesOtras, boolean incluirTodasFuentesOtras, ConsumidorRegistroAnalitico consumidor) { if(consumidor==null)throw new IllegalArgumentException("El consumidor temporal es obligatorio."); if(!incluirGeneral&&!incluirOtrasFuentes)return true; List<Long> ids=idsValidos(idsFuentesOtras); if(incluirOtrasFuentes&&!incluirTodasFuentesOtras&&ids.isEmpty())incluirOtrasFuentes=false; try(Connection con=ConexionSQLite.obtenerConexion()){configurarLectura(con); StringBuilder sql=new StringBuilder(); List<String> partes=new ArrayList<>(); boolean detalle=incluirGeneral&&existeDetalleTecnicoUniversal(con); if(incluirGeneral){String cam=detalle?"MAX(d.abonado_fuente) AS abonado_tecnico,MAX(d.imsi) AS imsi,MAX(d.imei) AS imei,MAX(d.ip) AS ip,":"'' AS abonado_tecnico,'' AS imsi,'' AS imei,'' AS ip,";String join=detalle?"LEFT JOIN detalle_importacion_universal d ON d.id_importacion=e.id_importacion AND d.fila_origen=e.fila_origen_importacion ":"";partes.add("SELECT 'GENERAL' AS origen_datos,e.id_evento AS id_evento,NULL AS id_registro,NULL AS id_fuente,e.orden AS orden,"+"e.inicio AS fecha_hora,e.fin AS fin,e.modo_operacion AS modo_operacion,e.origen AS nro_a,e.destino AS nro_b,"+"'' AS direccion_evento,e.origen AS origen_normalizado,e.destino AS destino_normalizado,'' AS duracion_volumen,"+cam+"'' AS tipo_trafico,'' AS estado_sms,e.id_celda AS celda,trim(COALESCE(e.calle,'')||' '||COALESCE(e.nro,'')) AS direccion_celda,"+"e.localidad AS localidad,e.provincia AS provincia,e.latitud AS latitud,e.longitud AS longitud,e.radio_cobertura AS radio_cobertura,"+"e.azimut AS azimut,e.apertura AS apertura_horizontal,GROUP_CONCAT(DISTINCT ea.id_abonado) AS ids_abonados,"+"GROUP_CONCAT(DISTINCT i.tipo_fuente) AS procedencia,'' AS criterio,'' AS valor_consultado,'' AS nombre_archivo,"+"'' AS formato_origen,"+expresionOrdenFecha("e.inicio")+" AS clave_fecha "+"FROM eventos_celda e LEFT JOIN evento_abonado ea ON ea.id_evento=e.id_evento "+"LEFT JOIN importaciones i ON i.id_importacion=ea.id_importacion "+join+"GROUP BY e.id_evento");}
// The OTRAS FUENTES branch selects the same columns, with the same aliases and in the same order,
// as the GENERAL branch. UNION ALL pairs columns by position, so a column added to one branch must
// be added at the same place in the other. Fields a source lacks are filled with '' or NULL, for
// example fin and ids_abonados here.
if(incluirOtrasFuentes){StringBuilder otras=new StringBuilder("SELECT 'OTRAS' AS origen_datos,NULL AS id_evento,r.id_registro AS id_registro,r.id_fuente AS id_fuente,r.orden AS orden,"+"r.fecha_hora AS fecha_hora,'' AS fin,'' AS modo_operacion,r.nro_a AS nro_a,r.nro_b AS nro_b,r.direccion_evento AS direccion_evento,"+"r.origen_normalizado AS origen_normalizado,r.destino_normalizado AS destino_normalizado,r.duracion_volumen AS duracion_volumen,"+"'' AS abonado_tecnico,r.imsi AS imsi,r.imei AS imei,r.ip AS ip,r.tipo_trafico AS tipo_trafico,r.estado_sms AS estado_sms,"+"r.celda AS celda,r.direccion_celda AS direccion_celda,r.localidad AS localidad,r.provincia AS provincia,r.latitud AS latitud,"+"r.longitud AS longitud,r.radio_cobertura AS radio_cobertura,r.azimut AS azimut,r.apertura_horizontal AS apertura_horizontal,"+"'' AS ids_abonados,f.tipo_fuente AS procedencia,f.criterio AS criterio,f.valor_consultado AS valor_consultado,"+"f.nombre_archivo AS nombre_archivo,f.formato_origen AS formato_origen,"+expresionOrdenFecha("r.fecha_hora")+" AS clave_fecha "+"FROM registros_otras_fuentes r INNER JOIN otras_fuentes f ON f.id_fuente=r.id_fuente ");if(!incluirTodasFuentesOtras)otras.append("WHERE r.id_fuente IN (").append(marcadores(ids.size())).append(") ");partes.add(otras.toString());}
// Rows are sorted by the derived date key, then by origen_datos, so GENERAL comes before OTRAS at
// equal times, then by source, orden and the ids to settle ties in a fixed way. The only
// placeholders are the source ids of the OTRAS branch, bound only when that branch is present and
// restricted. SQLite performs the union and the sort, and the consumer receives rows one at a
// time.
if(partes.isEmpty())return true; sql.append("SELECT * FROM (").append(String.join(" UNION ALL ",partes)).append(") ORDER BY clave_fecha,origen_datos,id_fuente,orden,id_evento,id_registro;"); try(PreparedStatement ps=con.prepareStatement(sql.toString())){int pos=1;if(incluirOtrasFuentes&&!incluirTodasFuentesOtras)for(Long id:ids)ps.setLong(pos++,id);ps.setFetchSize(4096);try(ResultSet rs=ps.executeQuery()){while(rs.next()){RegistroAnaliticoUnificado r=mapearOrdenado(rs);if(!consumidor.aceptar(r))return false;}}} return true; }catch(SQLException ex){throw new RuntimeException("No se pudo recorrer BELDELOR temporalmente para comparar entidades.",ex);} }

/**
 * Takes the origin from origen_datos, which each union branch sets, and copies only that origin's
 * id columns; longNullable turns NULL or non-positive ids into null. The column names read here
 * are the union aliases, not the base-table names that mapearGeneral and mapearOtras read.
 * ids_abonados is '' for OTRAS rows, which agregarIds treats as no ids.
 */
private RegistroAnaliticoUnificado mapearOrdenado(ResultSet rs) throws SQLException { boolean otras="OTRAS".equalsIgnoreCase(rs.getString("origen_datos")); RegistroAnaliticoUnificado r=new RegistroAnaliticoUnificado(); r.setOrigenDatos(otras?OrigenRegistroAnalitico.OTRAS_FUENTES:OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS); if(otras){r.setIdFuenteOtra(longNullable(rs,"id_fuente")); r.setIdRegistroOtraFuente(longNullable(rs,"id_registro"));}else r.setIdEvento(longNullable(rs,"id_evento")); r.setOrden(rs.getLong("orden")); r.setFechaHora(rs.getString("fecha_hora")); r.setFin(rs.getString("fin")); r.setModoOperacion(rs.getString("modo_operacion")); r.setNumeroA(rs.getString("nro_a")); r.setNumeroB(rs.getString("nro_b")); r.setDireccionEvento(rs.getString("direccion_evento")); r.setOrigenNormalizado(rs.getString("origen_normalizado")); r.setDestinoNormalizado(rs.getString("destino_normalizado")); r.setDuracionVolumen(rs.getString("duracion_volumen")); r.setNumeroIdentidadTecnica(rs.getString("abonado_tecnico")); r.setImsi(rs.getString("imsi")); r.setImei(rs.getString("imei")); r.setIp(rs.getString("ip")); r.setTipoTrafico(rs.getString("tipo_trafico")); r.setEstadoSms(rs.getString("estado_sms")); r.setCelda(rs.getString("celda")); r.setDireccionCelda(rs.getString("direccion_celda")); r.setLocalidad(rs.getString("localidad")); r.setProvincia(rs.getString("provincia")); r.setLatitud(rs.getString("latitud")); r.setLongitud(rs.getString("longitud")); r.setRadioCobertura(rs.getString("radio_cobertura")); r.setAzimut(rs.getString("azimut")); r.setAperturaHorizontal(rs.getString("apertura_horizontal")); r.setProcedenciaImportacion(rs.getString("procedencia")); r.setCriterioFuente(rs.getString("criterio")); r.setValorConsultadoFuente(rs.getString("valor_consultado")); r.setNombreArchivoFuente(rs.getString("nombre_archivo")); r.setFormatoOrigenFuente(rs.getString("formato_origen")); agregarIds(r,rs.getString("ids_abonados")); return r; }

/**
 * getLong reports SQL NULL as 0, so wasNull is checked. NULL, zero and negative values all become
 * null, and any other value is boxed.
 */
private Long longNullable(ResultSet rs,String columna)throws SQLException{long v=rs.getLong(columna);return!rs.wasNull()&&v>0?Long.valueOf(v):null;}
/**
 * Builds a SQL CASE that turns stored date text into the sortable clave_fecha key. Text shaped
 * dd/MM/yyyy is rearranged to yyyy-MM-dd, followed by whatever came after the tenth character, or
 * by midnight when the text is exactly ten characters long. Text with '-' at positions 5 and 8 is
 * kept as it is. Anything else gets a far-future constant, so undated rows sort after every dated
 * one. Keys are compared as plain text, so they order correctly only when every part is
 * zero-padded.
 */
private String expresionOrdenFecha(String columna){
// Trims the value and replaces NULL with '', so the length and substr checks below never see NULL.
String c="trim(COALESCE("+columna+",''))";
// substr is 1-based: '/' at characters 3 and 6 marks day/month/year, and characters 7-10, 4-5 and
// 1-2 supply the year, month and day. The tail from character 11 keeps its leading separator, such
// as ' hh:mm:ss'.
return "CASE "+
"WHEN length("+c+")>=10 AND substr("+c+",3,1)='/' AND substr("+c+",6,1)='/' "+
"THEN substr("+c+",7,4)||'-'||substr("+c+",4,2)||'-'||substr("+c+",1,2)"+
"||CASE WHEN length("+c+")>10 THEN substr("+c+",11) ELSE ' 00:00:00' END "+
"WHEN length("+c+")>=10 AND substr("+c+",5,1)='-' AND substr("+c+",8,1)='-' "+
"THEN "+c+" "+
"ELSE '9999-12-31 23:59:59' END"; 
}

/**
 * Recorre relaciones sociales sin materializar BELDELOR completo.
 * GENERAL aporta origen -> destino; OTRAS FUENTES aporta nro_a -> nro_b (o normalizados equivalentes).
 */
public boolean recorrerRelacionesSociales(ConsumidorRegistroRelacionSocial360 consumidor) {
    // Default: both sources and every OTRAS FUENTES source.
    return recorrerRelacionesSociales(true, true, Collections.<Long>emptyList(), true, consumidor);
}

public boolean recorrerRelacionesSociales(boolean incluirGeneral, boolean incluirOtrasFuentes,
        Collection<Long> idsFuentesOtras, boolean incluirTodasFuentesOtras,
        ConsumidorRegistroRelacionSocial360 consumidor) {
    // A null consumer is rejected before any query. The two sources are read on separate
    // connections with GENERAL read completely first, so a consumer that stops during GENERAL
    // never sees any OTRAS FUENTES row.
    if (consumidor == null) throw new IllegalArgumentException("El consumidor social es obligatorio.");
    // Validated here but used only by the OTRAS FUENTES query further down.
    List<Long> ids = idsValidos(idsFuentesOtras);

    if (incluirGeneral) {
        // Only events whose two ends are both non-blank after trimming become edges. Their values
        // are passed on untrimmed, in event id order.
        String general = "SELECT id_evento,origen,destino,inicio FROM eventos_celda " +
                "WHERE trim(COALESCE(origen,''))<>'' AND trim(COALESCE(destino,''))<>'' " +
                "ORDER BY id_evento;";
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            configurarLectura(con);
            try (PreparedStatement ps = con.prepareStatement(general)) {
                // Asks the driver to fetch 8192 rows per block; only four columns are read.
                ps.setFetchSize(8192);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        RegistroRelacionSocial360 r = new RegistroRelacionSocial360();
                        r.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
                        r.setIdEvento(rs.getLong("id_evento"));
                        r.setNumeroA(rs.getString("origen"));
                        r.setNumeroB(rs.getString("destino"));
                        r.setFechaHora(rs.getString("inicio"));
                        // A false reply closes the statement and the connection through
                        // try-with-resources and ends the whole walk with false.
                        if (!consumidor.aceptar(r)) return false;
                    }
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron recorrer relaciones de GENERAL.", ex);
        }
    }

    if (!incluirOtrasFuentes) return true;
    // Restricting to a set of sources with no valid id would return no rows, so the query is
    // skipped and true is returned.
    if (!incluirTodasFuentesOtras && ids.isEmpty()) return true;

    // A row qualifies when each end has a non-blank raw or normalized number; preferir picks the
    // value for each end below.
    StringBuilder otras = new StringBuilder("SELECT id_fuente,id_registro,nro_a,nro_b,origen_normalizado,destino_normalizado,fecha_hora " +
            "FROM registros_otras_fuentes " +
            "WHERE (trim(COALESCE(nro_a,''))<>'' OR trim(COALESCE(origen_normalizado,''))<>'') " +
            "AND (trim(COALESCE(nro_b,''))<>'' OR trim(COALESCE(destino_normalizado,''))<>'') ");
    // Ids are bound by position after the fixed conditions, in idsValidos order.
    if (!incluirTodasFuentesOtras) otras.append("AND id_fuente IN (").append(marcadores(ids.size())).append(") ");
    otras.append("ORDER BY id_fuente,id_registro;");
    try (Connection con = ConexionSQLite.obtenerConexion()) {
        configurarLectura(con);
        try (PreparedStatement ps = con.prepareStatement(otras.toString())) {
            int pos = 1;
            if (!incluirTodasFuentesOtras) for (Long id : ids) ps.setLong(pos++, id);
            ps.setFetchSize(8192);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RegistroRelacionSocial360 r = new RegistroRelacionSocial360();
                    r.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES);
                    r.setIdFuente(rs.getLong("id_fuente"));
                    r.setIdRegistro(rs.getLong("id_registro"));
                    // preferir takes the trimmed normalized number and falls back to the trimmed
                    // raw one, so A and B come out trimmed here, unlike the GENERAL numbers.
                    r.setNumeroA(preferir(rs.getString("origen_normalizado"), rs.getString("nro_a")));
                    r.setNumeroB(preferir(rs.getString("destino_normalizado"), rs.getString("nro_b")));
                    r.setFechaHora(rs.getString("fecha_hora"));
                    if (!consumidor.aceptar(r)) return false;
                }
            }
        }
    } catch (SQLException ex) {
        throw new RuntimeException("No se pudieron recorrer relaciones de OTRAS FUENTES.", ex);
    }
    return true;
}

/**
 * Indice temporal en SQLite para que las expansiones BFS consulten solo bordes incidentes.
 * La tabla se crea en temp y se descarta con close().
 */
public IndiceRelacionesSociales360 crearIndiceRelacionesSociales360() {
    // Each call opens a new connection with fresh temporary tables, and the caller must close the
    // result.
    return new IndiceRelacionesSociales360();
}

/**
 * The intended order is: construct, call agregar for each edge, then finalizarCarga (or let the
 * first recorrerIncidentes call it), then query as many frontiers as needed with
 * recorrerIncidentes, and finally close. Loading and querying cannot interleave, because agregar
 * throws once loading is finalized. After close, agregar and recorrerIncidentes throw and
 * finalizarCarga returns without doing anything. One connection is held for the whole lifetime
 * because SQLite temporary tables are visible only to the connection that created them.
 */
public static final class IndiceRelacionesSociales360 implements AutoCloseable {
    /**
     * Number of queued inserts sent to the database per executeBatch call.
     */
    private static final int LOTE_INSERCION = 2048;
    /**
     * Owned by the index and closed in close().
     */
    private final Connection con;
    private final PreparedStatement insertarRelacion;
    /**
     * Last primary key handed out, which is also the number of relations accepted by agregar.
     */
    private long secuencia;
    /**
     * Inserts queued in the batch but not yet executed.
     */
    private int pendientes;
    /**
     * Set once the batch has been flushed and committed and the lookup indexes exist.
     */
    private boolean finalizado;
    /**
     * Set at the start of close() so that repeated calls return immediately.
     */
    private boolean cerrado;

    private IndiceRelacionesSociales360() {
        try {
            this.con = ConexionSQLite.obtenerConexion();
            try (Statement st = con.createStatement()) {
                // This connection writes temporary tables, so query_only is switched off
                // explicitly; configurarLectura switches it on for the read-only connections.
                st.execute("PRAGMA query_only=OFF;");
                // Waits up to 5000 ms on a locked database before failing.
                st.execute("PRAGMA busy_timeout=5000;");
                // Keeps temporary tables and their indexes in files rather than in memory.
                st.execute("PRAGMA temp_store=FILE;");
                // Drops any tables with these names already on this connection so the CREATE
                // statements below cannot fail.
                st.execute("DROP TABLE IF EXISTS temp.red360_relaciones;");
                st.execute("DROP TABLE IF EXISTS temp.red360_frontera;");
                // secuencia records insertion order and is the value recorrerIncidentes sorts by.
                // origen_datos is 1 for OTRAS FUENTES and 0 otherwise. The id columns are NULL
                // when the record has no positive id.
                st.execute("CREATE TEMP TABLE red360_relaciones (" +
                        "secuencia INTEGER PRIMARY KEY," +
                        "clave_a TEXT NOT NULL," +
                        "clave_b TEXT NOT NULL," +
                        "origen_datos INTEGER NOT NULL," +
                        "id_evento INTEGER," +
                        "id_fuente INTEGER," +
                        "id_registro INTEGER," +
                        "numero_a TEXT," +
                        "numero_b TEXT," +
                        "fecha_hora TEXT" +
                        ");");
                // The primary key lets INSERT OR IGNORE drop repeated frontier keys and gives the
                // IN subqueries an index to probe.
                st.execute("CREATE TEMP TABLE red360_frontera (clave TEXT PRIMARY KEY);");
            }
            // Auto-commit is turned off after the tables are created, so every inserted batch
            // shares one transaction until finalizarCarga commits.
            con.setAutoCommit(false);
            this.insertarRelacion = con.prepareStatement(
                    "INSERT INTO temp.red360_relaciones(" +
                    "secuencia,clave_a,clave_b,origen_datos,id_evento,id_fuente,id_registro,numero_a,numero_b,fecha_hora" +
                    ") VALUES(?,?,?,?,?,?,?,?,?,?)");
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo preparar el índice temporal de relaciones del ANÁLISIS DIRIGIDO.", ex);
        }
    }

    /**
     * Queues each accepted edge for insertion; null records, blank keys and self-loops are skipped
     * without error.
     */
    public void agregar(String claveA, String claveB, RegistroRelacionSocial360 registro) {
        if (cerrado) throw new IllegalStateException("El índice temporal de relaciones ya está cerrado.");
        if (finalizado) throw new IllegalStateException("El índice temporal de relaciones ya fue finalizado.");
        if (registro == null) return;
        String a = limpiar(claveA);
        String b = limpiar(claveB);
        // Keys are trimmed, and A and B that are equal ignoring case count as a self-loop, so
        // "abc" and "ABC" add nothing.
        if (a.isEmpty() || b.isEmpty() || a.equalsIgnoreCase(b)) return;
        try {
            // Pre-increment, so the first relation gets 1 and secuencia equals the last key used.
            insertarRelacion.setLong(1, ++secuencia);
            insertarRelacion.setString(2, a);
            insertarRelacion.setString(3, b);
            // Stored as 1 for OTRAS FUENTES and 0 for any other origin; recorrerIncidentes decodes
            // 1 back to OTRAS FUENTES.
            insertarRelacion.setInt(4, registro.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES ? 1 : 0);
            // setLongNullable stores null, zero and negative ids as NULL.
            setLongNullable(insertarRelacion, 5, registro.getIdEvento());
            setLongNullable(insertarRelacion, 6, registro.getIdFuente());
            setLongNullable(insertarRelacion, 7, registro.getIdRegistro());
            insertarRelacion.setString(8, registro.getNumeroA());
            insertarRelacion.setString(9, registro.getNumeroB());
            insertarRelacion.setString(10, registro.getFechaHora());
            insertarRelacion.addBatch();
            pendientes++;
            // Flushes at every 2048 queued rows, so the batch never holds more than that. The rows
            // stay uncommitted until finalizarCarga.
            if (pendientes >= LOTE_INSERCION) ejecutarLote();
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudo alimentar el índice temporal de relaciones del ANÁLISIS DIRIGIDO.", ex);
        }
    }

    /**
     * Returns at once after close or after an earlier success. Otherwise it executes any partial
     * batch and commits, creates the (clave_a, secuencia) and (clave_b, secuencia) indexes, and
     * commits again. On failure the open transaction is rolled back, finalizado stays false and
     * the RuntimeException reaches the caller.
     */
    public void finalizarCarga() {
        if (cerrado || finalizado) return;
        try {
            ejecutarLote();
            con.commit();
            try (Statement st = con.createStatement()) {
                st.execute("CREATE INDEX IF NOT EXISTS temp.idx_red360_rel_a ON red360_relaciones(clave_a,secuencia);");
                st.execute("CREATE INDEX IF NOT EXISTS temp.idx_red360_rel_b ON red360_relaciones(clave_b,secuencia);");
            }
            con.commit();
            finalizado = true;
        } catch (SQLException ex) {
            rollbackSeguro();
            throw new RuntimeException("No se pudo finalizar el índice temporal de relaciones del ANÁLISIS DIRIGIDO.", ex);
        }
    }

    /**
     * Counts relations accepted by agregar, including any still queued in the batch, and can be
     * read even after close.
     */
    public long getCantidadRelacionesIndexadas() {
        return secuencia;
    }

    /**
     * The frontier is trimmed and deduplicated case-sensitively in first-seen order; null or
     * all-blank input returns true without querying. On every call the frontier table is emptied
     * and refilled, and then one query returns each relation touching any frontier key on either
     * side. Each relation is returned once, even when both of its ends are in the frontier, in
     * insertion order. A false from the consumer or a thread interrupt ends the call with false.
     */
    public boolean recorrerIncidentes(Collection<String> frontera, ConsumidorRegistroRelacionSocial360 consumidor) {
        if (consumidor == null) throw new IllegalArgumentException("El consumidor social es obligatorio.");
        if (cerrado) throw new IllegalStateException("El índice temporal de relaciones ya está cerrado.");
        // Querying before finalizarCarga first flushes and indexes the loaded relations; any later
        // agregar call then throws.
        if (!finalizado) finalizarCarga();
        LinkedHashMap<String, Boolean> claves = new LinkedHashMap<>();
        if (frontera != null) for (String clave : frontera) {
            String k = limpiar(clave);
            if (!k.isEmpty()) claves.put(k, Boolean.TRUE);
        }
        if (claves.isEmpty()) return true;
        try {
            try (Statement st = con.createStatement()) {
                // Clears the frontier left by the previous call. These frontier writes run without
                // auto-commit and are never committed, so close() rolls them back.
                st.executeUpdate("DELETE FROM temp.red360_frontera;");
            }
            try (PreparedStatement ps = con.prepareStatement("INSERT OR IGNORE INTO temp.red360_frontera(clave) VALUES(?)")) {
                for (String clave : claves.keySet()) {
                    // An interrupt while filling the batch returns false before the batch runs, so
                    // the frontier table stays empty for this call.
                    if (Thread.currentThread().isInterrupted()) return false;
                    ps.setString(1, clave);
                    ps.addBatch();
                }
                // All frontier keys go in one batch; duplicates were already removed, and INSERT
                // OR IGNORE also guards the primary key.
                ps.executeBatch();
            }
            // The OR yields each relation once, however many of its ends match. The (clave,
            // secuencia) indexes built in finalizarCarga cover the clave_a and clave_b lookups.
            String sql = "SELECT secuencia,clave_a,clave_b,origen_datos,id_evento,id_fuente,id_registro," +
                    "numero_a,numero_b,fecha_hora FROM temp.red360_relaciones " +
                    "WHERE clave_a IN (SELECT clave FROM temp.red360_frontera) " +
                    "OR clave_b IN (SELECT clave FROM temp.red360_frontera) " +
                    "ORDER BY secuencia;";
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setFetchSize(4096);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Checked on every row so a long result can be abandoned; returning leaves
                        // the try blocks, which close the result set and statement.
                        if (Thread.currentThread().isInterrupted()) return false;
                        RegistroRelacionSocial360 r = new RegistroRelacionSocial360();
                        // Reverses the 1/0 encoding written by agregar.
                        r.setOrigenDatos(rs.getInt("origen_datos") == 1
                                ? OrigenRegistroAnalitico.OTRAS_FUENTES
                                : OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS);
                        // The NULL stored for a missing id comes back as null rather than 0.
                        r.setIdEvento(longNullableEstatico(rs, "id_evento"));
                        r.setIdFuente(longNullableEstatico(rs, "id_fuente"));
                        r.setIdRegistro(longNullableEstatico(rs, "id_registro"));
                        r.setNumeroA(rs.getString("numero_a"));
                        r.setNumeroB(rs.getString("numero_b"));
                        r.setFechaHora(rs.getString("fecha_hora"));
                        if (!consumidor.aceptar(r)) return false;
                    }
                }
            }
            return true;
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron consultar las relaciones incidentes de la frontera BFS.", ex);
        }
    }

    /**
     * Does nothing when the queue is empty. The counter is reset only after executeBatch succeeds,
     * so a failure leaves pendientes unchanged.
     */
    private void ejecutarLote() throws SQLException {
        if (pendientes <= 0) return;
        insertarRelacion.executeBatch();
        pendientes = 0;
    }

    /**
     * Rolls back only when auto-commit is off, and swallows any error so that the exception from
     * finalizarCarga is the one thrown.
     */
    private void rollbackSeguro() {
        try {
            if (con != null && !con.getAutoCommit()) con.rollback();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() {
        // Each resource is released in its own try, so one failure cannot stop the rest. The
        // statement is closed first, then anything uncommitted, including frontier writes, is
        // rolled back, and finally the connection is closed, which also drops its temporary
        // tables.
        if (cerrado) return;
        cerrado = true;
        try {
            if (insertarRelacion != null) insertarRelacion.close();
        } catch (Exception ignored) {
        }
        try {
            if (con != null && !con.getAutoCommit()) con.rollback();
        } catch (Exception ignored) {
        }
        try {
            if (con != null) con.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Counterpart of longNullableEstatico: non-positive or missing ids become NULL, so 0 is never
     * stored as an id.
     */
    private static void setLongNullable(PreparedStatement ps, int indice, Long valor) throws SQLException {
        if (valor == null || valor <= 0L) ps.setNull(indice, Types.BIGINT);
        else ps.setLong(indice, valor);
    }

    /**
     * getLong reads SQL NULL as 0, so wasNull tells the two apart, and non-positive values are
     * treated as missing as well.
     */
    private static Long longNullableEstatico(ResultSet rs, String columna) throws SQLException {
        long valor = rs.getLong(columna);
        return rs.wasNull() || valor <= 0L ? null : Long.valueOf(valor);
    }
}

/**
 * Binds one union branch's values starting at position pos and returns the next free position, so
 * recorrerCoincidentesOrdenadoTemporalmente can run the binders in the order the branches were
 * added. Example: GENERAL with the detail table, 2 subscribers and 1 pattern binds positions 1-2
 * to the ids, 3-4 to the pattern on origen and destino, and 5 to the pattern on abonado_fuente.
 * IMEI, IMSI and IP values come next, and the OTRAS binder starts after those.
 */
@FunctionalInterface
private interface EnlazadorParametros{
/**
 * The weight of 5 per pattern in that method's load equals the placeholders one pattern adds
 * across both branches: 2 plus 1 in GENERAL with detail, and 2 in OTRAS. Technical values count
 * twice for the same reason. Above 700 the method switches to recorrerTodoOrdenadoTemporalmente.
 */
int enlazar(PreparedStatement ps,int pos)throws SQLException;
}

/**
 * Maps rows from the GENERAL queries, which use base column names (inicio, origen, apertura,
 * procedencias) rather than the union aliases. origen and destino fill both the raw and the
 * normalized numbers. combinar joins calle and nro, leaving out a blank side. The comma-separated
 * ids_abonados become related subscriber ids.
 */
private RegistroAnaliticoUnificado mapearGeneral(ResultSet rs) throws SQLException { RegistroAnaliticoUnificado r=new RegistroAnaliticoUnificado(); r.setOrigenDatos(OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS); r.setIdEvento(rs.getLong("id_evento")); r.setOrden(rs.getLong("orden")); r.setFechaHora(rs.getString("inicio")); r.setFin(rs.getString("fin")); r.setModoOperacion(rs.getString("modo_operacion")); r.setNumeroA(rs.getString("origen")); r.setNumeroB(rs.getString("destino")); r.setOrigenNormalizado(rs.getString("origen")); r.setDestinoNormalizado(rs.getString("destino")); r.setCelda(rs.getString("id_celda")); r.setDireccionCelda(combinar(rs.getString("calle"),rs.getString("nro"))); r.setLocalidad(rs.getString("localidad")); r.setProvincia(rs.getString("provincia")); r.setLatitud(rs.getString("latitud")); r.setLongitud(rs.getString("longitud")); r.setRadioCobertura(rs.getString("radio_cobertura")); r.setAzimut(rs.getString("azimut")); r.setAperturaHorizontal(rs.getString("apertura")); r.setProcedenciaImportacion(rs.getString("procedencias")); r.setNumeroIdentidadTecnica(rs.getString("abonado_tecnico")); r.setImsi(rs.getString("imsi")); r.setImei(rs.getString("imei")); r.setIp(rs.getString("ip")); agregarIds(r,rs.getString("ids_abonados")); return r; }

/**
 * OTRAS FUENTES rows have no subscriber links and no technical subscriber number, so those fields
 * stay unset; the source's tipo_fuente is stored as the import provenance.
 */
private RegistroAnaliticoUnificado mapearOtras(ResultSet rs) throws SQLException { RegistroAnaliticoUnificado r=new RegistroAnaliticoUnificado(); r.setOrigenDatos(OrigenRegistroAnalitico.OTRAS_FUENTES); r.setIdRegistroOtraFuente(rs.getLong("id_registro")); r.setIdFuenteOtra(rs.getLong("id_fuente")); r.setOrden(rs.getLong("orden")); r.setFechaHora(rs.getString("fecha_hora")); r.setNumeroA(rs.getString("nro_a")); r.setDireccionEvento(rs.getString("direccion_evento")); r.setNumeroB(rs.getString("nro_b")); r.setOrigenNormalizado(rs.getString("origen_normalizado")); r.setDestinoNormalizado(rs.getString("destino_normalizado")); r.setDuracionVolumen(rs.getString("duracion_volumen")); r.setImsi(rs.getString("imsi")); r.setImei(rs.getString("imei")); r.setIp(rs.getString("ip")); r.setTipoTrafico(rs.getString("tipo_trafico")); r.setEstadoSms(rs.getString("estado_sms")); r.setCelda(rs.getString("celda")); r.setDireccionCelda(rs.getString("direccion_celda")); r.setLocalidad(rs.getString("localidad")); r.setProvincia(rs.getString("provincia")); r.setLatitud(rs.getString("latitud")); r.setLongitud(rs.getString("longitud")); r.setRadioCobertura(rs.getString("radio_cobertura")); r.setAzimut(rs.getString("azimut")); r.setAperturaHorizontal(rs.getString("apertura_horizontal")); r.setProcedenciaImportacion(rs.getString("tipo_fuente")); r.setCriterioFuente(rs.getString("criterio")); r.setValorConsultadoFuente(rs.getString("valor_consultado")); r.setNombreArchivoFuente(rs.getString("nombre_archivo")); r.setFormatoOrigenFuente(rs.getString("formato_origen")); return r; }

/**
 * Parses GROUP_CONCAT output such as "3,7,12" into three ids. Blank input adds none, and a part
 * that is not a valid long is skipped.
 */
private void agregarIds(RegistroAnaliticoUnificado r, String csv) { String v=limpiar(csv); if(v.isEmpty())return; for(String parte:v.split(",")){try{r.agregarIdAbonadoRelacionado(Long.parseLong(parte.trim()));}catch(NumberFormatException ignored){}} }

/**
 * True only when the detail table has imei, imsi and ip and eventos_celda has both link columns
 * the joins use. Otherwise the GENERAL queries select empty technical fields and leave out
 * technical filters.
 */
private boolean existeDetalleTecnicoUniversal(Connection con) throws SQLException { return existeTabla(con,"detalle_importacion_universal") && existeColumna(con,"detalle_importacion_universal","imei") && existeColumna(con,"detalle_importacion_universal","imsi") && existeColumna(con,"detalle_importacion_universal","ip") && existeColumna(con,"eventos_celda","id_importacion") && existeColumna(con,"eventos_celda","fila_origen_importacion"); }

/**
 * Looks the name up in sqlite_master with a bound parameter, and any row means the table exists.
 * Temporary tables are not listed there.
 */
private boolean existeTabla(Connection con,String tabla) throws SQLException { try(PreparedStatement ps=con.prepareStatement("SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1")){ps.setString(1,tabla);try(ResultSet rs=ps.executeQuery()){return rs.next();}} }

private boolean existeColumna(Connection con,String tabla,String columna) throws SQLException { if(!existeTabla(con,tabla))return false; try(Statement st=con.createStatement();ResultSet rs=st.executeQuery("PRAGMA table_info("+tabla+")")){while(rs.next())if(columna.equalsIgnoreCase(rs.getString("name")))return true;} return false; }

/**
 * Makes a reading connection read-only through query_only, so any write on it fails, and makes it
 * wait up to 5000 ms on a locked database.
 */
private void configurarLectura(Connection con) throws SQLException { try(Statement st=con.createStatement()){st.execute("PRAGMA query_only=ON;");st.execute("PRAGMA busy_timeout=5000;");} }

/**
 * Trims both parts and joins them with a single space, leaving out a blank side; two blanks give
 * ''.
 */
private static String combinar(String a,String b){String x=limpiar(a),y=limpiar(b);return x.isEmpty()?y:y.isEmpty()?x:x+" "+y;}
/**
 * Returns the trimmed first value unless it is blank, otherwise the trimmed second value, or ''
 * when both are blank.
 */
private static String preferir(String a,String b){String x=limpiar(a);return x.isEmpty()?limpiar(b):x;}
/**
 * Keeps each positive non-null id once, in first-seen order; null input gives an empty list.
 */
private List<Long> idsValidos(Collection<Long> ids){List<Long> salida=new ArrayList<>();if(ids!=null)for(Long id:ids)if(id!=null&&id>0&&!salida.contains(id))salida.add(id);return salida;}
/**
 * Produces one '?' per value, so 3 gives "?,?,?". Zero gives NULL, so IN (NULL) is still valid SQL
 * and matches no row.
 */
private String marcadores(int cantidad){if(cantidad<=0)return"NULL";StringBuilder salida=new StringBuilder();for(int i=0;i<cantidad;i++){if(i>0)salida.append(',');salida.append('?');}return salida.toString();}
/**
 * Null-safe trim that maps null to ''.
 */
private static String limpiar(String v){return v==null?"":v.trim();}
}
