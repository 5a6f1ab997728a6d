/*
 * Manages the evento_abonado table, which links events to subscribers many-to-many and stores how
 * each link was made (origin, import id, assignment date). Most operations come in pairs: one
 * overload opens its own connection through ConexionSQLite and wraps any SQLException in a
 * RuntimeException, while the other uses the caller's connection and throws SQLException so that
 * several calls can share one transaction. Every write path runs validarConexion and
 * validarRelacion or validarId before any SQL is prepared. COLUMNAS, cargarParametros and
 * mapearRelacion all share one column order, so inserts and reads stay aligned. A few queries also
 * read eventos_celda and abonados to find unassigned events and to load subscriber details per
 * event.
 */
package DAO;

import BaseDatos.ConexionSQLite;

import Modelo.Abonado;
import Modelo.EventoAbonado;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acceso a la tabla intermedia evento_abonado.
 *
 * Implementa la relacion N a N entre eventos_celda y abonados.
 *
 * La trazabilidad de cada asignacion (origen_asignacion,
 * id_importacion, fecha_asignacion) se almacena en esta tabla.
 */
public class EventoAbonadoDAO {

	/**
	 * Column order here must match the parameter indices 1 to 5 set in cargarParametros, because
	 * every INSERT uses this list with positional placeholders.
	 */
	private static final String COLUMNAS =
			"id_evento, id_abonado, origen_asignacion, " +
					"id_importacion, fecha_asignacion";

	// ============================================
	// ALTAS DE RELACIONES
	// ============================================

	/**
	 * Inserta una relacion evento-abonado.
	 * Abre y cierra una conexion propia.
	 * Lanza excepcion si la relacion ya existe.
	 */
	public boolean insertar(EventoAbonado relacion) {
		// The connection is closed by try-with-resources even when the insert throws, and only
		// SQLException is turned into an unchecked exception.
		try (Connection con = ConexionSQLite.obtenerConexion()) {
			return insertar(con, relacion);
		} catch (SQLException e) {
			throw new RuntimeException(
					"No se pudo relacionar el evento con el abonado.", e);
		}
	}

	/**
	 * Inserta una relacion evento-abonado usando la conexion recibida.
	 */
	public boolean insertar(Connection con,
							EventoAbonado relacion) throws SQLException {
		// Validation runs before the statement is prepared, so a bad argument fails with
		// IllegalArgumentException and no SQL reaches the database.
		validarConexion(con);
		validarRelacion(relacion);

		String sql = "INSERT INTO evento_abonado ("
				+ COLUMNAS + ") VALUES ("
				+ "?, ?, ?, ?, ?"
				+ ");";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			cargarParametros(ps, relacion);
			// Plain INSERT raises an SQLException when the pair already exists, so in practice
			// this returns true or throws rather than returning false for a duplicate.
			return ps.executeUpdate() == 1;
		}
	}

	/**
	 * Asigna un evento a un abonado si el par aun no existia.
	 * Abre y cierra una conexion propia.
	 */
	public boolean asignarSiNoExiste(EventoAbonado relacion) {
		try (Connection con = ConexionSQLite.obtenerConexion()) {
			return asignarSiNoExiste(con, relacion);
		} catch (SQLException e) {
			throw new RuntimeException(
					"No se pudo asignar el evento al abonado.", e);
		}
	}

	/**
	 * Variante de asignarSiNoExiste() que usa la conexion del llamador.
	 * Devuelve true si se creo una relacion nueva y false si el vinculo ya existia.
	 */
	public boolean asignarSiNoExiste(Connection con,
									 EventoAbonado relacion) throws SQLException {
		validarConexion(con);
		validarRelacion(relacion);

		// INSERT OR IGNORE turns a duplicate pair into a no-op with an update count of 0, which is
		// how this method reports false for an existing link instead of throwing.
		String sql = "INSERT OR IGNORE INTO evento_abonado ("
				+ COLUMNAS + ") VALUES ("
				+ "?, ?, ?, ?, ?"
				+ ");";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			cargarParametros(ps, relacion);
			return ps.executeUpdate() == 1;
		}
	}

	/**
	 * Asigna varias relaciones con una unica conexion y en modo
	 * transaccional.
	 *
	 * Las relaciones duplicadas se ignoran.
	 */
	public int asignarTodos(List<EventoAbonado> relaciones) {
		// A null or empty list returns 0 before any connection is opened.
		if (relaciones == null || relaciones.isEmpty()) {
			return 0;
		}

		try (Connection con = ConexionSQLite.obtenerConexion()) {
			// With auto-commit off, the whole batch is committed or rolled back as one unit, so a
			// failure part-way leaves none of the new links.
			con.setAutoCommit(false);

			try {
				int insertadas = asignarTodos(con, relaciones);
				con.commit();
				return insertadas;
			} catch (SQLException | RuntimeException e) {
				// After the rollback the same exception is rethrown: an SQLException is caught by
				// the outer handler and wrapped, while a RuntimeException, such as a validation
				// error, propagates unchanged.
				hacerRollback(con, e);
				throw e;
			}
		} catch (SQLException e) {
			throw new RuntimeException(
					"No se pudieron asignar los eventos al abonado.", e);
		}
	}

	/**
	 * Asigna varias relaciones con la conexion recibida.
	 * Devuelve el numero real de vinculos nuevos insertados.
	 */
	public int asignarTodos(Connection con,
							List<EventoAbonado> relaciones) throws SQLException {
		validarConexion(con);

		if (relaciones == null || relaciones.isEmpty()) {
			return 0;
		}

		// Every element is validated before the statement is built, so one invalid relation aborts
		// the call before any row is added to the batch.
		for (EventoAbonado relacion : relaciones) {
			validarRelacion(relacion);
		}

		String sql = "INSERT OR IGNORE INTO evento_abonado ("
				+ COLUMNAS + ") VALUES ("
				+ "?, ?, ?, ?, ?"
				+ ");";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (EventoAbonado relacion : relaciones) {
				cargarParametros(ps, relacion);
				ps.addBatch();
			}

			int insertadas = 0;
			int[] resultados = ps.executeBatch();

			// executeBatch returns one count per relation, and ignored duplicates give 0. Example:
			// three relations where the second already exists give [1, 0, 1], so insertadas is 2.
			// A driver answer of SUCCESS_NO_INFO is counted as an insertion.
			for (int resultado : resultados) {
				if (resultado > 0 || resultado == Statement.SUCCESS_NO_INFO) {
					insertadas++;
				}
			}

			return insertadas;
		}
	}

	// ============================================
	// CONSULTAS
	// ============================================

	/**
	 * Obtiene una relacion concreta evento-abonado.
	 * Devuelve null si no existe.
	 */
	public EventoAbonado obtener(long idEvento, long idAbonado) {
		try (Connection con = ConexionSQLite.obtenerConexion()) {
			return obtener(con, idEvento, idAbonado);
		} catch (SQLException e) {
			throw new RuntimeException(
					"No se pudo obtener la relacion evento-abonado.", e);
		}
	}

	/**
	 * Obtiene una relacion concreta evento-abonado usando la conexion recibida.
	 * Devuelve null si no existe.
	 */
	public EventoAbonado obtener(Connection con,
								 long idEvento,
								 long idAbonado) throws SQLException {
		// Both ids must be positive. A zero or negative id throws before the query runs.
		validarConexion(con);
		validarId(idEvento, "idEvento");
		validarId(idAbonado, "idAbonado");

		String sql = "SELECT " + COLUMNAS
				+ " FROM evento_abonado"
				+ " WHERE id_evento = ?"
				+ " AND id_abonado = ?"
				+ " LIMIT 1;";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, idEvento);
			ps.setLong(2, idAbonado);

			try (ResultSet rs = ps.executeQuery()) {
				// At most one row can come back because of LIMIT 1. No row yields null rather than
				// an exception.
				return rs.next() ? mapearRelacion(rs) : null;
			}
		}
	}

	/**
	 * Comprueba si un evento ya esta relacionado con un abonado concreto.
	 */
	public boolean existe(long idEvento, long idAbonado) {
		try (Connection con = ConexionSQLite.obtenerConexion()) {
			return existe(con, idEvento, idAbonado);
		} catch (SQLException e) {
			throw new RuntimeException(
					"No se pudo comprobar la relacion evento-abonado.", e);
		}
	}

	/**
	 * Comprueba si un evento ya esta relacionado con un abonado concreto usando la conexion recibida.
	 */
	public boolean existe(Connection con,
						  long idEvento,
						  long idAbonado) throws SQLException {
		validarConexion(con);
		validarId(idEvento, "idEvento");
		validarId(idAbonado, "idAbonado");

		String sql = "SELECT 1"
				+ " FROM evento_abonado"
				+ " WHERE id_evento = ?"
				+ " AND id_abonado = ?"
				+ " LIMIT 1;";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, idEvento);
			ps.setLong(2, idAbonado);

			try (ResultSet rs = ps.executeQuery()) {
				// Only the existence of a row matters. The selected constant is never read.
				return rs.next();
			}
		}
	}

	/**
	 * Lista todos los eventos asignados a un abonado.
	 */
	public List<EventoAbonado> listarPorAbonado(long idAbonado) {
		// Validation happens here, outside ejecutarListado, so an invalid id never opens a
		// connection.
		validarId(idAbonado, "idAbonado");

		String sql = "SELECT " + COLUMNAS
				+ " FROM evento_abonado"
				+ " WHERE id_abonado = ?"
				+ " ORDER BY id_evento ASC;";

		return ejecutarListado(sql, idAbonado);
	}

	/**
	 * Lista todos los abonados asignados a un evento.
	 */
	public List<EventoAbonado> listarPorEvento(long idEvento) {
		validarId(idEvento, "idEvento");

		String sql = "SELECT " + COLUMNAS
				+ " FROM evento_abonado"
				+ " WHERE id_evento = ?"
				+ " ORDER BY id_abonado ASC;";

		return ejecutarListado(sql, idEvento);
	}

	/**
	 * Lista las relaciones creadas por una importacion.
	 */
	public List<EventoAbonado> listarPorImportacion(long idImportacion) {
		validarId(idImportacion, "idImportacion");

		String sql = "SELECT " + COLUMNAS
				+ " FROM evento_abonado"
				+ " WHERE id_importacion = ?"
				+ " ORDER BY id_evento ASC, id_abonado ASC;";

		return ejecutarListado(sql, idImportacion);
	}

	/**
	 * Devuelve solo los identificadores de eventos asignados a un abonado,
	 * aplicando paginacion. Un limite no positivo devuelve todos.
	 */
	public List<Integer> listarIdsEventosPorAbonado(long idAbonado,
													int limite,
													int desplazamiento) {
		validarId(idAbonado, "idAbonado");

		// A non-positive limit becomes -1, which SQLite treats as no limit, and a negative offset
		// is clamped to 0. Example: limite 0 and desplazamiento -5 run as LIMIT -1 OFFSET 0 and
		// return every assigned event.
		int limiteSeguro = limite <= 0 ? -1 : limite;
		int desplazamientoSeguro = Math.max(0, desplazamiento);

		List<Integer> ids = new ArrayList<>();
		String sql = "SELECT id_evento FROM evento_abonado"
				+ " WHERE id_abonado = ?"
				+ " ORDER BY id_evento ASC LIMIT ? OFFSET ?;";

		try (Connection con = ConexionSQLite.obtenerConexion();
			 PreparedStatement ps = con.prepareStatement(sql)) {

			ps.setLong(1, idAbonado);
			ps.setInt(2, limiteSeguro);
			ps.setInt(3, desplazamientoSeguro);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Event ids are read as int here, while subscriber ids elsewhere are read as
					// long.
					ids.add(rs.getInt("id_evento"));
				}
			}

			return ids;

		} catch (SQLException e) {
			throw new RuntimeException(
					"No se pudieron listar los eventos del abonado.", e);
		}
	}

	/**
	 * Devuelve los identificadores de los eventos SIN ningun abonado asignado.
	 */
	public List<Integer> listarIdsEventosSinAsignar(int limite, int desplazamiento) {
		// Applies the same paging rules as listarIdsEventosPorAbonado: a non-positive limit means
		// all rows, and a negative offset means 0.
		int limiteSeguro = limite <= 0 ? -1 : limite;
		int desplazamientoSeguro = Math.max(0, desplazamiento);

		List<Integer> ids = new ArrayList<>();
		// NOT EXISTS keeps only events with no row at all in evento_abonado. The result is ordered
		// by the event's orden column, with id_evento breaking ties so pages are stable.
		String sql = "SELECT e.id_evento"
				+ " FROM eventos_celda e"
				+ " WHERE NOT EXISTS ("
				+ "SELECT 1 FROM evento_abonado ea"
				+ " WHERE ea.id_evento = e.id_evento"
				+ ")"
				+ " ORDER BY e.orden ASC, e.id_evento ASC LIMIT ? OFFSET ?;";

		try (Connection con = ConexionSQLite.obtenerConexion();
			 PreparedStatement ps = con.prepareStatement(sql)) {

			ps.setInt(1, limiteSeguro);
			ps.setInt(2, desplazamientoSeguro);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ids.add(rs.getInt("id_evento"));
				}
			}

			return ids;

		} catch (SQLException e) {
			throw new RuntimeException(
					"No se pudieron listar los eventos sin asignar.", e);
		}
	}

	/**
	 * Obtiene, por lotes de consultas JOIN sobre una unica conexion, los abonados
	 * relacionados con los eventos indicados.
	 */
	public Map<Integer, List<Abonado>> listarAbonadosPorEventos(Collection<Integer> idsEventos) {
		// Every accepted id is entered with an empty list up front, so events without subscribers
		// still appear in the map, in the caller's order.
		Map<Integer, List<Abonado>> resultado = new LinkedHashMap<>();
		Set<Integer> idsSeguros = new LinkedHashSet<>();

		if (idsEventos != null) {
			for (Integer idEvento : idsEventos) {
				// Null and non-positive ids are dropped, and the LinkedHashSet collapses
				// duplicates while keeping the first position of each id.
				if (idEvento != null && idEvento > 0) {
					idsSeguros.add(idEvento);
					resultado.put(idEvento, new ArrayList<>());
				}
			}
		}

		if (idsSeguros.isEmpty()) {
			return resultado;
		}

		List<Integer> ids = new ArrayList<>(idsSeguros);
		// Ids are queried in chunks to bound the number of placeholders per statement. Example:
		// 950 ids run as three queries of 400, 400 and 150.
		final int tamanoLote = 400;

		try (Connection con = ConexionSQLite.obtenerConexion()) {
			for (int inicio = 0; inicio < ids.size(); inicio += tamanoLote) {
				int fin = Math.min(inicio + tamanoLote, ids.size());
				List<Integer> lote = ids.subList(inicio, fin);

				// Builds one "?" per id in the chunk, separated by commas. Only placeholders are
				// concatenated into the SQL, and the values are bound below.
				StringBuilder marcadores = new StringBuilder();
				for (int i = 0; i < lote.size(); i++) {
					if (i > 0) {
						marcadores.append(',');
					}
					marcadores.append('?');
				}

				String sql = "SELECT ea.id_evento, a.id_abonado, a.numero_mostrado,"
						+ " a.clave_normalizada, a.alias, a.observaciones,"
						+ " a.fuente_alta, a.fecha_alta, a.color_mapa, a.activo"
						+ " FROM evento_abonado ea"
						+ " INNER JOIN abonados a ON a.id_abonado = ea.id_abonado"
						+ " WHERE ea.id_evento IN (" + marcadores + ")"
						+ " ORDER BY ea.id_evento ASC, a.clave_normalizada COLLATE NOCASE ASC, a.id_abonado ASC;";

				try (PreparedStatement ps = con.prepareStatement(sql)) {
					for (int i = 0; i < lote.size(); i++) {
						ps.setInt(i + 1, lote.get(i));
					}

					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							Abonado abonado = new Abonado();
							abonado.setIdAbonado(rs.getLong("id_abonado"));
							abonado.setNumeroMostrado(rs.getString("numero_mostrado"));
							abonado.setClaveNormalizada(rs.getString("clave_normalizada"));
							abonado.setAlias(rs.getString("alias"));
							abonado.setObservaciones(rs.getString("observaciones"));
							abonado.setFuenteAlta(rs.getString("fuente_alta"));
							abonado.setFechaAlta(rs.getString("fecha_alta"));
							abonado.setColorMapa(rs.getString("color_mapa"));
							// A subscriber is active only when the stored value is exactly 1. Any
							// other value maps to false.
							abonado.setActivo(rs.getInt("activo") == 1);

							// Since every key was pre-filled, this normally finds the existing
							// list. computeIfAbsent only guards against an id that comes back
							// without having been entered.
							resultado.computeIfAbsent(rs.getInt("id_evento"), clave -> new ArrayList<>())
									.add(abonado);
						}
					}
				}
			}

			return resultado;

		} catch (SQLException e) {
			throw new RuntimeException(
					"No se pudieron consultar los abonados relacionados con los eventos para exportación KMZ.", e);
		}
	}

	// ============================================
	// ACTUALIZACION Y BAJAS
	// ============================================

	/**
	 * Actualiza la trazabilidad de una relacion existente.
	 *
	 * La clave compuesta se mantiene. Para mover un evento a otro abonado,
	 * se debe borrar la relacion anterior e insertar una nueva.
	 */
	public boolean actualizar(EventoAbonado relacion) {
		try (Connection con = ConexionSQLite.obtenerConexion()) {
			return actualizar(con, relacion);
		} catch (SQLException e) {
			throw new RuntimeException(
					"No se pudo actualizar la relacion evento-abonado.", e);
		}
	}

	/**
	 * Actualiza la trazabilidad de una relacion existente usando la conexion recibida.
	 */
	public boolean actualizar(Connection con,
							  EventoAbonado relacion) throws SQLException {
		validarConexion(con);
		// Full validation applies even though only the traceability fields are written, so the
		// origin must be a valid value and the date must not be blank.
		validarRelacion(relacion);

		// The composite key appears only in the WHERE clause, so this can never move a link. It
		// returns false when the pair does not exist.
		String sql = "UPDATE evento_abonado SET"
				+ " origen_asignacion = ?,"
				+ " id_importacion = ?,"
				+ " fecha_asignacion = ?"
				+ " WHERE id_evento = ?"
				+ " AND id_abonado = ?;";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, relacion.getOrigenAsignacion());
			establecerLongNullable(ps, 2, relacion.getIdImportacion());
			ps.setString(3, relacion.getFechaAsignacion());
			ps.setInt(4, relacion.getIdEvento());
			ps.setLong(5, relacion.getIdAbonado());

			return ps.executeUpdate() == 1;
		}
	}

	/**
	 * Elimina una relacion evento-abonado sin borrar el evento ni el abonado.
	 */
	public boolean quitar(long idEvento, long idAbonado) {
		try (Connection con = ConexionSQLite.obtenerConexion()) {
			return quitar(con, idEvento, idAbonado);
		} catch (SQLException e) {
			throw new RuntimeException(
					"No se pudo quitar el evento del abonado.", e);
		}
	}

	/**
	 * Elimina una relacion evento-abonado usando la conexion recibida.
	 */
	public boolean quitar(Connection con,
						  long idEvento,
						  long idAbonado) throws SQLException {
		validarConexion(con);
		validarId(idEvento, "idEvento");
		validarId(idAbonado, "idAbonado");

		String sql = "DELETE FROM evento_abonado"
				+ " WHERE id_evento = ?"
				+ " AND id_abonado = ?;";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, idEvento);
			ps.setLong(2, idAbonado);

			// Returns false when no matching link exists. Neither the event nor the subscriber row
			// is touched.
			return ps.executeUpdate() == 1;
		}
	}

	/**
	 * Quita todas las asignaciones de un abonado usando la conexion recibida.
	 */
	public int quitarTodosPorAbonado(Connection con,
									 long idAbonado) throws SQLException {
		validarConexion(con);
		validarId(idAbonado, "idAbonado");

		String sql = "DELETE FROM evento_abonado WHERE id_abonado = ?;";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, idAbonado);
			// Returns how many links were removed, which is 0 when the subscriber had none. Only a
			// caller-supplied connection is accepted, so it can be part of a larger transaction.
			return ps.executeUpdate();
		}
	}

	/**
	 * Quita todas las asignaciones de un evento usando la conexion recibida.
	 */
	public int quitarTodosPorEvento(Connection con,
									long idEvento) throws SQLException {
		validarConexion(con);
		validarId(idEvento, "idEvento");

		String sql = "DELETE FROM evento_abonado WHERE id_evento = ?;";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, idEvento);
			// Same contract as quitarTodosPorAbonado, but keyed on the event.
			return ps.executeUpdate();
		}
	}

	// ============================================
	// CONTEOS
	// ============================================

	/**
	 * Cuenta cuantos eventos tiene asignado un abonado.
	 */
	public int contarPorAbonado(long idAbonado) {
		validarId(idAbonado, "idAbonado");

		// Validation runs before contarConParametro opens a connection.
		return contarConParametro(
				"SELECT COUNT(*) AS total"
						+ " FROM evento_abonado"
						+ " WHERE id_abonado = ?;",
				idAbonado
		);
	}

	/**
	 * Cuenta cuantos abonados tiene asignado un evento.
	 */
	public int contarAsignacionesDelEvento(long idEvento) {
		validarId(idEvento, "idEvento");

		return contarConParametro(
				"SELECT COUNT(*) AS total"
						+ " FROM evento_abonado"
						+ " WHERE id_evento = ?;",
				idEvento
		);
	}

	/**
	 * Cuenta cuantos eventos estan SIN ningun abonado asignado.
	 */
	public int contarSinAsignar() {
		String sql = "SELECT COUNT(*) AS total"
				+ " FROM eventos_celda e"
				+ " WHERE NOT EXISTS"
				+ " (SELECT 1 FROM evento_abonado ea"
				+ " WHERE ea.id_evento = e.id_evento);";

		try (Connection con = ConexionSQLite.obtenerConexion();
			 PreparedStatement ps = con.prepareStatement(sql);
			 ResultSet rs = ps.executeQuery()) {

			// COUNT(*) always yields one row, so the 0 fallback only covers an unexpected empty
			// result.
			if (rs.next()) return rs.getInt("total");
			return 0;

		} catch (SQLException e) {
			throw new RuntimeException(
					"No se pudieron contar los eventos sin asignar.", e);
		}
	}

	// ============================================
	// METODOS PRIVADOS
	// ============================================

	private List<EventoAbonado> ejecutarListado(String sql,
												long parametro) {
		// Shared by the three listarPor methods. It binds the single long parameter at index 1 and
		// returns an empty list when nothing matches.
		List<EventoAbonado> relaciones = new ArrayList<>();

		try (Connection con = ConexionSQLite.obtenerConexion();
			 PreparedStatement ps = con.prepareStatement(sql)) {

			ps.setLong(1, parametro);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					relaciones.add(mapearRelacion(rs));
				}
			}

			return relaciones;

		} catch (SQLException e) {
			throw new RuntimeException(
					"No se pudieron listar las relaciones evento-abonado.", e);
		}
	}

	private int contarConParametro(String sql, long parametro) {
		try (Connection con = ConexionSQLite.obtenerConexion();
			 PreparedStatement ps = con.prepareStatement(sql)) {

			ps.setLong(1, parametro);

			try (ResultSet rs = ps.executeQuery()) {
				// Each query passed in must alias its count as total, because the value is read by
				// that column name.
				return rs.next() ? rs.getInt("total") : 0;
			}

		} catch (SQLException e) {
			throw new RuntimeException(
					"No se pudieron contar las relaciones evento-abonado.", e);
		}
	}

	/**
	 * Indices follow COLUMNAS. The event id is bound as int and the subscriber id as long, and a
	 * null import id becomes SQL NULL through establecerLongNullable.
	 */
	private void cargarParametros(PreparedStatement ps,
								  EventoAbonado relacion) throws SQLException {
		ps.setInt(1, relacion.getIdEvento());
		ps.setLong(2, relacion.getIdAbonado());
		ps.setString(3, relacion.getOrigenAsignacion());
		establecerLongNullable(ps, 4, relacion.getIdImportacion());
		ps.setString(5, relacion.getFechaAsignacion());
	}

	/**
	 * Reads by column name, so it works with any SELECT that includes all five COLUMNAS, whatever
	 * their order.
	 */
	private EventoAbonado mapearRelacion(ResultSet rs) throws SQLException {
		EventoAbonado relacion = new EventoAbonado();

		relacion.setIdEvento(rs.getInt("id_evento"));
		relacion.setIdAbonado(rs.getLong("id_abonado"));
		relacion.setOrigenAsignacion(rs.getString("origen_asignacion"));
		relacion.setIdImportacion(obtenerLongNullable(rs, "id_importacion"));
		relacion.setFechaAsignacion(rs.getString("fecha_asignacion"));

		return relacion;
	}

	/**
	 * A null import id is stored as SQL NULL typed as BIGINT, rather than being unboxed into an
	 * exception.
	 */
	private void establecerLongNullable(PreparedStatement ps,
										int indice,
										Long valor) throws SQLException {
		if (valor == null) {
			ps.setNull(indice, Types.BIGINT);
		} else {
			ps.setLong(indice, valor);
		}
	}

	private Long obtenerLongNullable(ResultSet rs,
									 String columna) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull is what separates a missing import id from a
		// stored 0.
		long valor = rs.getLong(columna);
		return rs.wasNull() ? null : valor;
	}

	private void validarRelacion(EventoAbonado relacion) {
		if (relacion == null) {
			throw new IllegalArgumentException(
					"La relacion evento-abonado no puede ser nula.");
		}

		// Null ids are rejected first because passing them to validarId would unbox them and throw
		// NullPointerException instead of a clear message.
		if (relacion.getIdEvento() == null) {
			throw new IllegalArgumentException("idEvento no puede ser nulo.");
		}

		if (relacion.getIdAbonado() == null) {
			throw new IllegalArgumentException("idAbonado no puede ser nulo.");
		}

		validarId(relacion.getIdEvento(), "idEvento");
		validarId(relacion.getIdAbonado(), "idAbonado");

		// The import id is optional, but when it is present it must be positive like the other
		// ids.
		if (relacion.getIdImportacion() != null) {
			validarId(relacion.getIdImportacion(), "idImportacion");
		}

		// Which origin strings are accepted is decided by EventoAbonado.esOrigenAsignacionValido,
		// not here.
		if (!EventoAbonado.esOrigenAsignacionValido(
				relacion.getOrigenAsignacion())) {
			throw new IllegalArgumentException(
					"Origen de asignacion no valido: "
							+ relacion.getOrigenAsignacion());
		}

		// The trimmed value returned here is discarded. This only checks that the date is not
		// blank, and the untrimmed value is what gets stored.
		textoObligatorio(relacion.getFechaAsignacion(), "fechaAsignacion");
	}

	/**
	 * Deshace la transaccion evitando que un fallo del rollback oculte la excepcion original.
	 */
	private void hacerRollback(Connection con,
							   Exception causa) {
		// If the rollback itself fails, its error is attached to the original exception as
		// suppressed, so the caller still sees the first failure.
		try {
			con.rollback();
		} catch (SQLException rollbackError) {
			causa.addSuppressed(rollbackError);
		}
	}

	private void validarConexion(Connection con) {
		if (con == null) {
			throw new IllegalArgumentException("La conexion no puede ser nula.");
		}
	}

	private void validarId(long id, String nombre) {
		// Zero and negative values are rejected. Int event ids are widened to long before the
		// check.
		if (id <= 0) {
			throw new IllegalArgumentException(
					nombre + " debe ser mayor que cero.");
		}
	}

	private String textoObligatorio(String valor, String nombre) {
		// Null is treated as empty, so both null and whitespace-only text throw.
		String limpio = valor == null ? "" : valor.trim();

		if (limpio.isEmpty()) {
			throw new IllegalArgumentException(
					nombre + " no puede estar vacio.");
		}

		return limpio;
	}
}
