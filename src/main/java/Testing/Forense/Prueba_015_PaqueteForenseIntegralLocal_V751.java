/*
 * Runs an end-to-end regression of forensic package generation against a throwaway SQLite
 * database. It points user.home at a temporary directory, seeds one closed session with a single
 * dataset row and an empty subscriber summary in one transaction, then asks
 * ServicioGeneracionPaqueteForense for the ZIP. The returned hashes and files are recomputed
 * independently, and the ZIP entries and the reportes_forenses_emitidos row are checked. A second
 * generate call must fail and leave the report count at one. Every check goes through comprobar,
 * which numbers it and throws AssertionError on the first failure; main restores user.home and
 * deletes the temporary tree whatever happens.
 */
package Testing.Forense;

import BaseDatos.ConexionSQLite;
import BaseDatos.InicializadorBaseDatos;

import Modelo.ResultadoGeneracionPaqueteForense;
import Modelo.SolicitudGeneracionPaqueteForense;

import Servicios.ServicioGeneracionPaqueteForense;
import Servicios.ServicioIntegridadAbonadosForense;
import Servicios.ServicioIntegridadPaqueteForense;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Regresión integral local sobre una base temporal: cierre forense,
 * snapshot de abonados, generación del ZIP, hashes internos y externos,
 * registro en SQLite, emisión única y recálculo independiente de las
 * evidencias.
 */
public final class Prueba_015_PaqueteForenseIntegralLocal_V751 {

    /**
     * Gives second precision with a 24-hour clock, so a run at 2:05:09 PM yields "... 14:05:09"
     * after the date. The same string fills every timestamp column seeded by this test.
     */
    private static final DateTimeFormatter FECHA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Sixty-four '0' characters, the same length as a hex SHA-256. It is stored as
     * hash_operaciones for the seeded session.
     */
    private static final String HASH_CADENA_VACIA =
            "0".repeat(64);

    /**
     * Running total shared by comprobar and main. Failure messages and the final summary report
     * it.
     */
    private static int comprobaciones = 0;

    private Prueba_015_PaqueteForenseIntegralLocal_V751() {
    }

    /**
     * Both the temporary directory and the original user.home are captured before the try, so the
     * finally block can always restore and delete them.
     */
    public static void main(String[] args) throws Exception {
        String homeOriginal =
                System.getProperty("user.home");
        Path temporal =
                Files.createTempDirectory(
                        "beldelor_prueba_paquete_forense_integral_"
                );

        try {
            // Set before any service runs, so AWT can work without a display if it is used. AWT
            // reads this property when it first initialises.
            System.setProperty("java.awt.headless", "true");
            // Redirected before ejecutar makes any database call. The first check in ejecutar then
            // confirms that the database file exists after initialisation.
            System.setProperty(
                    "user.home",
                    temporal.toString()
            );

            ejecutar(temporal);

            System.out.println();
            System.out.println(
                    "RESULTADO: EL PAQUETE FORENSE INTEGRAL "
                            + "LOCAL FUE SUPERADO"
            );
            System.out.println(
                    "Comprobaciones realizadas: "
                            + comprobaciones
            );
        } finally {
            // Restores the caller's user.home even when a check throws, so later code in the same
            // JVM does not inherit the temporary path.
            System.setProperty(
                    "user.home",
                    homeOriginal
            );
            // eliminarRecursivo swallows its own errors, so a cleanup failure cannot hide an
            // AssertionError raised by ejecutar.
            eliminarRecursivo(temporal);
        }
    }

    /**
     * The order matters: initialise the schema, hash the seed data, commit the session rows,
     * generate, verify files and ZIP contents, verify the SQLite record, then retry. Each later
     * stage reads what the earlier ones wrote.
     */
    private static void ejecutar(Path temporal) throws Exception {
        InicializadorBaseDatos.inicializar();
        comprobar(
                Files.isRegularFile(
                        ConexionSQLite
                                .obtenerArchivoBaseDatos()
                                .toPath()
                ),
                "La base temporal fue creada."
        );

        LinkedHashMap<String, String> filaDataset =
                crearFilaDataset();
        List<LinkedHashMap<String, String>> dataset =
                new ArrayList<>();
        dataset.add(filaDataset);

        ServicioIntegridadPaqueteForense integridad =
                new ServicioIntegridadPaqueteForense();
        // This hash is written as both the initial and the final dataset hash of the session. The
        // seeded session therefore reports an unchanged dataset.
        String hashDataset =
                integridad.calcularHashDataset(dataset);
        // The snapshot is hashed over four empty lists. That matches the summary row inserted
        // below, where every count is the literal 0. The generated result and SQLite must both
        // carry back exactly this value.
        String hashAbonados =
                new ServicioIntegridadAbonadosForense()
                        .calcularHash(
                                List.of(),
                                List.of(),
                                List.of(),
                                List.of()
                        );

        // Lowercase hex of length 64 is the format accepted for every SHA-256 in this test.
        // Uppercase output would fail here.
        comprobar(
                hashDataset.matches("[0-9a-f]{64}"),
                "El dataset de prueba posee SHA-256."
        );
        comprobar(
                hashAbonados.matches("[0-9a-f]{64}"),
                "El snapshot vacío de abonados posee SHA-256."
        );

        String uuidSesion =
                UUID.randomUUID().toString();
        String fecha =
                ahora();
        long idSesion;

        // Autocommit is off, so the session, its dataset row and its subscriber summary become
        // visible together at commit. If any insert throws, try-with-resources closes the
        // connection without committing.
        try (Connection con =
                     ConexionSQLite.obtenerConexion()) {
            con.setAutoCommit(false);
            // last_insert_rowid is read inside this same connection and transaction. A separate
            // connection would not return this session's ID.
            idSesion = insertarSesion(
                    con,
                    uuidSesion,
                    fecha,
                    hashDataset
            );
            insertarDataset(
                    con,
                    idSesion,
                    fecha,
                    filaDataset
            );
            insertarResumenAbonados(
                    con,
                    idSesion,
                    fecha,
                    hashAbonados
            );
            con.commit();
        }

        // insertarSesion returns 0 when no row comes back, so this check also catches a failed ID
        // lookup.
        comprobar(
                idSesion > 0,
                "La sesión cerrada recibió ID."
        );
        // contar opens its own connection, so these counts only see data that was really committed
        // above.
        comprobar(
                contar(
                        "dataset_forense_cierre",
                        idSesion
                ) == 1,
                "El snapshot final contiene una fila."
        );
        comprobar(
                contar(
                        "resumen_abonados_forense_cierre",
                        idSesion
                ) == 1,
                "La sesión posee resumen final de abonados."
        );

        // The salida subdirectory does not exist yet. The service is expected to create it when it
        // writes the ZIP.
        Path destino =
                temporal.resolve(
                        "salida/reporte_integral.zip"
                );
        SolicitudGeneracionPaqueteForense solicitud =
                new SolicitudGeneracionPaqueteForense();
        solicitud.setIdSesion(idSesion);
        solicitud.setArchivoZipDestino(
                destino.toFile()
        );
        // Only the final dataset is requested. Exports and reviews are excluded, because this test
        // seeds neither.
        solicitud.setIncluirDatasetFinal(true);
        solicitud.setIncluirExportaciones(false);
        solicitud.setIncluirRevisiones(false);
        solicitud.setObservaciones(
                "Prueba integral local de BELDELOR 7.0."
        );

        ServicioGeneracionPaqueteForense servicio =
                new ServicioGeneracionPaqueteForense();
        ResultadoGeneracionPaqueteForense resultado =
                servicio.generar(solicitud);

        // The null check short-circuits, so a null result fails here instead of causing a
        // NullPointerException in the checks below.
        comprobar(
                resultado != null
                        && resultado.isExitoso(),
                "El servicio genera el paquete forense."
        );
        comprobar(
                resultado.getArchivoZip() != null
                        && resultado.getArchivoZip().isFile(),
                "El ZIP entregado al usuario existe."
        );
        comprobar(
                resultado.getArchivoSha256() != null
                        && resultado.getArchivoSha256().isFile(),
                "El archivo SHA-256 externo existe."
        );
        comprobar(
                resultado.getCopiaControladaZip() != null
                        && resultado.getCopiaControladaZip().isFile(),
                "La copia controlada del ZIP existe."
        );
        comprobar(
                resultado.getHashZipSha256()
                        .matches("[0-9a-f]{64}"),
                "El ZIP posee un SHA-256 válido."
        );
        comprobar(
                hashAbonados.equals(
                        resultado.getHashAbonadosFinalSha256()
                ),
                "El resultado conserva el hash final de abonados."
        );
        // At least 11 entries are required. The entry checks below name 12 specific files.
        comprobar(
                resultado.getCantidadArchivos()
                        > 10,
                "El paquete contiene el inventario mínimo esperado."
        );

        // The hash is recomputed from the delivered file, not taken from the result. A ZIP altered
        // after hashing would therefore fail the next check.
        String hashZipRecalculado =
                integridad.calcularHashArchivo(
                        resultado.getArchivoZip().toPath()
                );
        comprobar(
                resultado.getHashZipSha256().equals(
                        hashZipRecalculado
                ),
                "El SHA-256 informado coincide con el ZIP entregado."
        );

        String contenidoSha =
                Files.readString(
                        resultado.getArchivoSha256().toPath(),
                        StandardCharsets.UTF_8
                );
        // Only a prefix is required: the .sha256 file must begin with the hex hash, and any
        // trailing text such as a file name is allowed.
        comprobar(
                contenidoSha.startsWith(
                        resultado.getHashZipSha256()
                ),
                "El archivo externo .sha256 contiene el hash correcto."
        );

        // Names come back sorted and deduplicated, and directory entries are dropped. The checks
        // below test exact file paths inside the archive.
        Set<String> entradas =
                listarEntradasZip(
                        resultado.getArchivoZip().toPath()
                );
        comprobar(
                entradas.contains("LEEME.txt"),
                "El ZIP contiene LEEME.txt."
        );
        comprobar(
                entradas.contains(
                        "01_INFORME/"
                                + "Informe_Forense_BELDELOR.pdf"
                ),
                "El ZIP contiene el informe PDF."
        );
        comprobar(
                entradas.contains(
                        "02_MANIFIESTO/"
                                + "manifiesto_archivos.json"
                )
                        && entradas.contains(
                        "02_MANIFIESTO/"
                                + "manifiesto_archivos.txt"
                ),
                "El ZIP contiene ambos manifiestos."
        );
        comprobar(
                entradas.contains("HASHES_SHA256.txt"),
                "El ZIP contiene el inventario SHA-256."
        );
        comprobar(
                entradas.contains(
                        "07_DATASET/dataset_final.csv"
                ),
                "El ZIP contiene el dataset final."
        );
        // All five subscriber extracts must be present, even though the seeded snapshot is empty.
        comprobar(
                entradas.contains(
                        "07_DATASET/"
                                + "ABONADOS/abonados.csv"
                )
                        && entradas.contains(
                        "07_DATASET/"
                                + "ABONADOS/"
                                + "abonado_aliases.csv"
                )
                        && entradas.contains(
                        "07_DATASET/"
                                + "ABONADOS/"
                                + "evento_abonado.csv"
                )
                        && entradas.contains(
                        "07_DATASET/"
                                + "ABONADOS/"
                                + "importacion_abonado.csv"
                )
                        && entradas.contains(
                        "07_DATASET/"
                                + "ABONADOS/"
                                + "resumen_snapshot_abonados.csv"
                ),
                "El ZIP V2 contiene todos los extractos de abonados."
        );
        comprobar(
                entradas.contains(
                        "08_EMISION/"
                                + "identificacion_emision.txt"
                ),
                "El ZIP contiene la identificación de emisión."
        );

        // Only the first row returned is inspected. Uniqueness is checked separately by
        // contarReportes right after this block.
        try (Connection con =
                     ConexionSQLite.obtenerConexion();
             PreparedStatement ps =
                     con.prepareStatement(
                             "SELECT estado_emision, "
                                     + "version_formato_paquete, "
                                     + "hash_zip_sha256, "
                                     + "hash_abonados_final "
                                     + "FROM reportes_forenses_emitidos "
                                     + "WHERE id_sesion = ?;"
                     )) {
            ps.setLong(1, idSesion);
            try (ResultSet rs =
                         ps.executeQuery()) {
                comprobar(
                        rs.next(),
                        "La emisión quedó registrada en SQLite."
                );
                // The status comparison ignores case, but the format version must match exactly.
                comprobar(
                        "EMITIDO".equalsIgnoreCase(
                                rs.getString(
                                        "estado_emision"
                                )
                        ),
                        "La emisión quedó en estado EMITIDO."
                );
                comprobar(
                        "BELDELOR_PAQUETE_FORENSE_V3"
                                .equals(
                                        rs.getString(
                                                "version_formato_paquete"
                                        )
                                ),
                        "La emisión con snapshot de abonados "
                                + "utiliza el formato forense V3."
                );
                comprobar(
                        resultado.getHashZipSha256().equals(
                                rs.getString(
                                        "hash_zip_sha256"
                                )
                        ),
                        "SQLite conserva el hash del ZIP emitido."
                );
                comprobar(
                        hashAbonados.equals(
                                rs.getString(
                                        "hash_abonados_final"
                                )
                        ),
                        "SQLite conserva el hash final de abonados."
                );
            }
        }

        comprobar(
                contarReportes(idSesion) == 1,
                "La sesión posee una única emisión."
        );

        // The flag becomes true only when generar throws IllegalStateException and its message, in
        // lowercase, contains "definitivo emitido". If the call returns normally the flag stays
        // false and the next check fails. Any other exception type propagates out of ejecutar.
        boolean segundaEmisionBloqueada = false;
        try {
            servicio.generar(solicitud);
        } catch (IllegalStateException esperado) {
            segundaEmisionBloqueada =
                    esperado.getMessage() != null
                            && esperado.getMessage()
                            .toLowerCase()
                            .contains("definitivo emitido");
        }

        comprobar(
                segundaEmisionBloqueada,
                "El servicio bloquea un segundo paquete definitivo."
        );
        // Confirms that the rejected retry wrote nothing to reportes_forenses_emitidos.
        comprobar(
                contarReportes(idSesion) == 1,
                "El reintento posterior no crea otro reporte."
        );
    }

    /**
     * Inserts a session that is already CERRADA, with fixed operator and case data. The counters
     * are preexisting 0, initial 0 and final 1, matching the single dataset row. It returns the
     * new row ID, or 0 if none is reported.
     */
    private static long insertarSesion(
            Connection con,
            String uuidSesion,
            String fecha,
            String hashDataset
    ) throws Exception {
        // The statement has 17 placeholders. Estado and the three counters are literals in the
        // SQL, and the bind calls below must follow the column list in exactly this order.
        String sql =
                "INSERT INTO sesiones_forenses ("
                        + "uuid_sesion, estado, fecha_hora_inicio, "
                        + "fecha_hora_cierre, operador_nombre_apellido, "
                        + "operador_jerarquia_cargo, "
                        + "operador_dependencia_institucion, "
                        + "operador_correo, usuario_sistema, equipo, "
                        + "version_beldelor, numero_causa_expediente, "
                        + "caratula, modo_operacion, "
                        + "cantidad_registros_preexistentes, "
                        + "cantidad_registros_inicial, "
                        + "cantidad_registros_final, "
                        + "hash_dataset_inicial, hash_dataset_final, "
                        + "hash_operaciones, motivo_cierre"
                        + ") VALUES ("
                        + "?, 'CERRADA', ?, ?, ?, ?, ?, ?, ?, ?, "
                        + "?, ?, ?, ?, 0, 0, 1, ?, ?, ?, ?"
                        + ");";
        try (PreparedStatement ps =
                     con.prepareStatement(sql)) {
            // Each setter advances i. Inserting or removing a bind call shifts every later value
            // into the wrong column.
            int i = 1;
            ps.setString(
                    i++,
                    uuidSesion
            );
            // The same timestamp is used for both start and close, so the session has zero
            // duration.
            ps.setString(i++, fecha);
            ps.setString(i++, fecha);
            ps.setString(
                    i++,
                    "OPERADOR PRUEBA INTEGRAL"
            );
            ps.setString(
                    i++,
                    "ANALISTA"
            );
            ps.setString(
                    i++,
                    "DEPENDENCIA DE PRUEBA"
            );
            ps.setString(
                    i++,
                    "prueba@localhost"
            );
            ps.setString(
                    i++,
                    "USUARIO_PRUEBA"
            );
            ps.setString(
                    i++,
                    "EQUIPO_PRUEBA"
            );
            ps.setString(
                    i++,
                    "7.0"
            );
            ps.setString(
                    i++,
                    "CAUSA-REGRESION-2J"
            );
            ps.setString(
                    i++,
                    "PRUEBA INTEGRAL LOCAL"
            );
            ps.setString(
                    i++,
                    "LLAMADAS"
            );
            ps.setString(
                    i++,
                    hashDataset
            );
            ps.setString(
                    i++,
                    hashDataset
            );
            ps.setString(
                    i++,
                    HASH_CADENA_VACIA
            );
            ps.setString(
                    i++,
                    "CIERRE DE PRUEBA INTEGRAL"
            );
            ps.executeUpdate();
        }

        try (PreparedStatement ps =
                     con.prepareStatement(
                             "SELECT last_insert_rowid() "
                                     + "AS id_sesion;"
                     );
             ResultSet rs = ps.executeQuery()) {
            return rs.next()
                    ? rs.getLong("id_sesion")
                    : 0;
        }
    }

    /**
     * Copies the seeded row into dataset_forense_cierre under the given session, using the map
     * keys written by crearFilaDataset. A missing key binds null to that column.
     */
    private static void insertarDataset(
            Connection con,
            long idSesion,
            String fecha,
            LinkedHashMap<String, String> fila
    ) throws Exception {
        // There are 22 columns and 22 placeholders. fecha fills both fecha_carga and
        // fecha_hora_snapshot.
        String sql =
                "INSERT INTO dataset_forense_cierre ("
                        + "id_sesion, id_evento_original, orden, "
                        + "id_celda, calle, nro, localidad, "
                        + "provincia, latitud, longitud, azimut, "
                        + "radio_cobertura, apertura, empresa, "
                        + "expediente, origen, destino, inicio, "
                        + "fin, modo_operacion, fecha_carga, "
                        + "fecha_hora_snapshot"
                        + ") VALUES ("
                        + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                        + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
                        + ");";
        try (PreparedStatement ps =
                     con.prepareStatement(sql)) {
            int i = 1;
            ps.setLong(
                    i++,
                    idSesion
            );
            // The original event ID is the fixed value 101; no events table row is created for it.
            ps.setInt(
                    i++,
                    101
            );
            // orden must be an integer string; anything else throws NumberFormatException before
            // the insert.
            ps.setInt(
                    i++,
                    Integer.parseInt(
                            fila.get("orden")
                    )
            );
            ps.setString(
                    i++,
                    fila.get("id_celda")
            );
            ps.setString(
                    i++,
                    fila.get("calle")
            );
            ps.setString(
                    i++,
                    fila.get("nro")
            );
            ps.setString(
                    i++,
                    fila.get("localidad")
            );
            ps.setString(
                    i++,
                    fila.get("provincia")
            );
            ps.setString(
                    i++,
                    fila.get("latitud")
            );
            ps.setString(
                    i++,
                    fila.get("longitud")
            );
            ps.setString(
                    i++,
                    fila.get("azimut")
            );
            ps.setString(
                    i++,
                    fila.get("radio_cobertura")
            );
            ps.setString(
                    i++,
                    fila.get("apertura")
            );
            ps.setString(
                    i++,
                    fila.get("empresa")
            );
            ps.setString(
                    i++,
                    fila.get("expediente")
            );
            ps.setString(
                    i++,
                    fila.get("origen")
            );
            ps.setString(
                    i++,
                    fila.get("destino")
            );
            ps.setString(
                    i++,
                    fila.get("inicio")
            );
            ps.setString(
                    i++,
                    fila.get("fin")
            );
            ps.setString(
                    i++,
                    fila.get("modo_operacion")
            );
            ps.setString(
                    i++,
                    fecha
            );
            ps.setString(
                    i++,
                    fecha
            );
            ps.executeUpdate();
        }
    }

    /**
     * Writes the closing subscriber summary. The four counts are literal zeros, consistent with
     * the hash computed over four empty lists.
     */
    private static void insertarResumenAbonados(
            Connection con,
            long idSesion,
            String fecha,
            String hashAbonados
    ) throws Exception {
        String sql =
                "INSERT INTO "
                        + "resumen_abonados_forense_cierre ("
                        + "id_sesion, fecha_hora_snapshot, "
                        + "cantidad_abonados, cantidad_aliases, "
                        + "cantidad_relaciones, "
                        + "cantidad_vinculos_importacion, "
                        + "hash_abonados_sha256"
                        + ") VALUES (?, ?, 0, 0, 0, 0, ?);";
        try (PreparedStatement ps =
                     con.prepareStatement(sql)) {
            ps.setLong(
                    1,
                    idSesion
            );
            ps.setString(
                    2,
                    fecha
            );
            ps.setString(
                    3,
                    hashAbonados
            );
            ps.executeUpdate();
        }
    }

    /**
     * Builds the one dataset row both hashed and inserted. Its keys are the column names that
     * insertarDataset reads back. A LinkedHashMap keeps insertion order, so iterating the row
     * always visits the fields in the same order.
     */
    private static LinkedHashMap<String, String>
    crearFilaDataset() {
        LinkedHashMap<String, String> fila =
                new LinkedHashMap<>();
        fila.put("orden", "1");
        fila.put(
                "id_celda",
                "CELDA-REGRESION-001"
        );
        fila.put(
                "calle",
                "Avenida Siempre Viva"
        );
        fila.put("nro", "742");
        fila.put("localidad", "Mendoza");
        fila.put("provincia", "Mendoza");
        fila.put("latitud", "-32.8895");
        fila.put("longitud", "-68.8458");
        fila.put("azimut", "120");
        fila.put(
                "radio_cobertura",
                "2.5"
        );
        fila.put("apertura", "90");
        fila.put(
                "empresa",
                "OPERADOR-PRUEBA"
        );
        fila.put(
                "expediente",
                "CAUSA-REGRESION-2J"
        );
        fila.put(
                "origen",
                "5491111111111"
        );
        fila.put(
                "destino",
                "5492222222222"
        );
        fila.put(
                "inicio",
                "2026-08-03 10:00:00"
        );
        fila.put(
                "fin",
                "2026-08-03 10:01:00"
        );
        fila.put(
                "modo_operacion",
                "LLAMADAS"
        );
        return fila;
    }

    /**
     * Reads entry headers only, without extracting file contents. Names are decoded as UTF-8.
     */
    private static Set<String> listarEntradasZip(
            Path zip
    ) throws Exception {
        Set<String> entradas =
                new TreeSet<>();
        try (ZipInputStream in =
                     new ZipInputStream(
                             Files.newInputStream(zip),
                             StandardCharsets.UTF_8
                     )) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    entradas.add(
                            entry.getName()
                    );
                }
            }
        }
        return entradas;
    }

    /**
     * The table name is concatenated into the SQL, and only fixed literals are passed here. The
     * method returns 0 if the query yields no row.
     */
    private static int contar(
            String tabla,
            long idSesion
    ) throws Exception {
        String sql =
                "SELECT COUNT(*) AS total FROM "
                        + tabla
                        + " WHERE id_sesion = ?;";
        try (Connection con =
                     ConexionSQLite.obtenerConexion();
             PreparedStatement ps =
                     con.prepareStatement(sql)) {
            ps.setLong(
                    1,
                    idSesion
            );
            try (ResultSet rs =
                         ps.executeQuery()) {
                return rs.next()
                        ? rs.getInt("total")
                        : 0;
            }
        }
    }

    private static int contarReportes(
            long idSesion
    ) throws Exception {
        return contar(
                "reportes_forenses_emitidos",
                idSesion
        );
    }

    /**
     * The counter is incremented before the test, so a failure message names the failing check's
     * own number. AssertionError is thrown directly, so checks run whether or not the JVM has -ea.
     */
    private static void comprobar(
            boolean condicion,
            String descripcion
    ) {
        comprobaciones++;
        if (!condicion) {
            throw new AssertionError(
                    "Comprobación "
                            + comprobaciones
                            + " fallida: "
                            + descripcion
            );
        }
        System.out.println(
                "[OK " + comprobaciones + "] "
                        + descripcion
        );
    }

    private static String ahora() {
        return LocalDateTime.now()
                .format(FECHA);
    }

    /**
     * Returns silently for a null or missing path. Otherwise it deletes deepest paths first and
     * ignores individual failures.
     */
    private static void eliminarRecursivo(
            Path path
    ) {
        if (path == null
                || !Files.exists(path)) {
            return;
        }

        try (Stream<Path> stream =
                     Files.walk(path)) {
            // Reverse lexical order places every child path before its parent directory, so each
            // directory is already empty when its turn comes.
            stream.sorted(
                            Comparator.reverseOrder()
                    )
                    .forEach(
                            p -> {
                                try {
                                    Files.deleteIfExists(p);
                                } catch (Exception ignored) {
                                }
                            }
                    );
        } catch (Exception ignored) {
        }
    }
}
