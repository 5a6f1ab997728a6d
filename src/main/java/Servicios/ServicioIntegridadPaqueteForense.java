/*
 * Computes SHA-256 hex fingerprints for three things: a file's raw bytes, a logical dataset of
 * rows, and an emission record. It also checks a hash chain of recorded operations.
 * verificarCadena goes through the operations in order and rebuilds each operation hash from its
 * canonical text plus session fields. It chains each one as sha256(previous link + "|" + operation
 * hash), checks the stored hashes and the dataset continuity, and finally compares the last link
 * with the value stored in the session. All text is normalized to LF and NFC before hashing; file
 * hashing uses the bytes exactly as read.
 */
package Servicios;

import Modelo.DatosPaqueteForense;
import Modelo.ResultadoVerificacionCadenaForense;
import Modelo.SesionModoForense;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.List;

public class ServicioIntegridadPaqueteForense {

    /**
     * This is the hash_anterior the first operation must hold; with no operations it is also the
     * reported final hash.
     */
    private static final String HASH_CADENA_INICIAL =
            "0000000000000000000000000000000000000000000000000000000000000000";

    public String calcularHashArchivo(Path archivo) {

        // Null paths, missing paths and non-regular files are rejected before any stream is
        // opened.
        if (archivo == null || !Files.exists(archivo) || !Files.isRegularFile(archivo)) {
            throw new IllegalArgumentException(
                    "El archivo requerido para calcular SHA-256 no existe."
            );
        }

        MessageDigest digest = nuevoSha256();
        // The file is read in 8 KiB chunks, so memory use does not grow with file size; a read of
        // 0 bytes is skipped, and only -1 ends the loop.
        byte[] buffer = new byte[8192];

        try (InputStream in = Files.newInputStream(archivo)) {
            int leidos;
            while ((leidos = in.read(buffer)) >= 0) {
                if (leidos > 0) {
                    digest.update(buffer, 0, leidos);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(
                    "No se pudo calcular el SHA-256 del archivo: " + archivo,
                    e
            );
        }

        return convertirHex(digest.digest());
    }

    public String calcularHashDataset(
            List<LinkedHashMap<String, String>> filas
    ) {

        MessageDigest digest = nuevoSha256();
        // The version tag comes first; unlike the subscriber fingerprint, no row count is hashed,
        // so null and an empty list both hash only this tag.
        actualizarDigestConValor(digest, "BELDELOR_DATASET_LOGICO_V1");

        if (filas != null) {
            for (LinkedHashMap<String, String> fila : filas) {
                // Each row starts with byte 30, followed by its 18 fields in this fixed order as
                // length-prefixed values; a missing key counts as empty.
                digest.update((byte) 30);
                actualizarDigestConValor(digest, valor(fila, "orden"));
                actualizarDigestConValor(digest, valor(fila, "id_celda"));
                actualizarDigestConValor(digest, valor(fila, "calle"));
                actualizarDigestConValor(digest, valor(fila, "nro"));
                actualizarDigestConValor(digest, valor(fila, "localidad"));
                actualizarDigestConValor(digest, valor(fila, "provincia"));
                actualizarDigestConValor(digest, valor(fila, "latitud"));
                actualizarDigestConValor(digest, valor(fila, "longitud"));
                actualizarDigestConValor(digest, valor(fila, "azimut"));
                actualizarDigestConValor(digest, valor(fila, "radio_cobertura"));
                actualizarDigestConValor(digest, valor(fila, "apertura"));
                actualizarDigestConValor(digest, valor(fila, "empresa"));
                actualizarDigestConValor(digest, valor(fila, "expediente"));
                actualizarDigestConValor(digest, valor(fila, "origen"));
                actualizarDigestConValor(digest, valor(fila, "destino"));
                actualizarDigestConValor(digest, valor(fila, "inicio"));
                actualizarDigestConValor(digest, valor(fila, "fin"));
                actualizarDigestConValor(digest, valor(fila, "modo_operacion"));
            }
        }

        return convertirHex(digest.digest());
    }

    public ResultadoVerificacionCadenaForense verificarCadena(
            DatosPaqueteForense datos
    ) {

        ResultadoVerificacionCadenaForense resultado =
                new ResultadoVerificacionCadenaForense();

        // No operation hash can be rebuilt without a session, so the result is returned holding
        // just this error.
        if (datos == null || datos.getSesion() == null) {
            resultado.agregarError("No se recibió una sesión forense para verificar.");
            return resultado;
        }

        SesionModoForense sesion = datos.getSesion();

        // These three values carry over between iterations: the link the next operation must point
        // to, the dataset hash the previous operation left behind, and the 1-based position used
        // in messages.
        String hashAnteriorEsperado = HASH_CADENA_INICIAL;
        String hashDatasetAnterior = null;
        int numero = 0;

        List<LinkedHashMap<String, String>> operaciones =
                datos.getOperaciones();

        if (operaciones != null) {

            for (LinkedHashMap<String, String> op : operaciones) {

                numero++;

                String hashAnteriorGuardado =
                        valor(op, "hash_anterior");

                String hashOperacionGuardado =
                        valor(op, "hash_operacion");

                String hashResultanteGuardado =
                        valor(op, "hash_resultante");

                String hashDatasetAntes =
                        valor(op, "hash_dataset_antes");

                String hashDatasetDespues =
                        valor(op, "hash_dataset_despues");

                // This check is skipped for the first operation, because hashDatasetAnterior
                // starts as null. After that, each hash_dataset_antes must equal the previous
                // hash_dataset_despues, ignoring case, after normalization.
                if (hashDatasetAnterior != null
                        && !normalizar(hashDatasetAnterior)
                        .equalsIgnoreCase(
                                normalizar(hashDatasetAntes)
                        )) {

                    resultado.agregarError(
                            "Operación "
                                    + numero
                                    + ": hash_dataset_antes no continúa el "
                                    + "estado documentado por la operación precedente."
                    );
                }

                // The stored value is compared with the recalculated chain, not with the previous
                // stored hash_resultante. As a result, one altered link also produces errors on
                // the links after it.
                if (!hashAnteriorEsperado
                        .equalsIgnoreCase(hashAnteriorGuardado)) {

                    resultado.agregarError(
                            "Operación "
                                    + numero
                                    + ": hash_anterior no coincide con el eslabón precedente."
                    );
                }

                // The hash is rebuilt from the stored row fields plus the session's identity
                // fields, so editing any of them breaks the comparison below.
                String hashOperacionCalculado =
                        calcularHashOperacion(
                                sesion,
                                valor(op, "tipo_operacion"),
                                valor(op, "fecha_hora"),
                                valor(op, "detalle"),
                                valor(op, "motivo"),
                                valor(op, "hash_dataset_antes"),
                                valor(op, "hash_dataset_despues")
                        );

                if (!hashOperacionCalculado
                        .equalsIgnoreCase(hashOperacionGuardado)) {

                    resultado.agregarError(
                            "Operación "
                                    + numero
                                    + ": hash_operacion no coincide con el contenido canónico."
                    );
                }

                // The link input is the expected previous link, a pipe and the 64-character
                // operation hash, joined as plain text and then hashed.
                String hashResultanteCalculado =
                        sha256Hex(
                                hashAnteriorEsperado
                                        + "|"
                                        + hashOperacionCalculado
                        );

                if (!hashResultanteCalculado
                        .equalsIgnoreCase(hashResultanteGuardado)) {

                    resultado.agregarError(
                            "Operación "
                                    + numero
                                    + ": hash_resultante no coincide con la cadena calculada."
                    );
                }

                // The chain moves forward with calculated values, so errors are collected for
                // every operation instead of stopping at the first mismatch.
                hashAnteriorEsperado = hashResultanteCalculado;
                hashDatasetAnterior = hashDatasetDespues;
            }
        }

        resultado.setCantidadOperaciones(numero);
        resultado.setHashFinalCalculado(hashAnteriorEsperado);
        resultado.setHashFinalEsperado(sesion.getHashOperaciones());

        // At this point hashAnteriorEsperado is the last link; with no operations it is still the
        // initial value, so that is what the session must hold.
        if (!normalizar(sesion.getHashOperaciones())
                .equalsIgnoreCase(hashAnteriorEsperado)) {

            resultado.agregarError(
                    "El hash final calculado de la cadena no coincide con "
                            + "sesiones_forenses.hash_operaciones."
            );
        }

        // valida is true only if none of the checks above recorded an error.
        resultado.setValida(!resultado.tieneErrores());

        return resultado;
    }

    /**
     * The canonical text has one name=length:value line per field, in a fixed order, and the whole
     * text is hashed once. Numbers are written in decimal, so an idSesion of 42 becomes the line
     * ID_SESION=2:42.
     */
    public String calcularHashRegistroEmision(
            String uuidReporte,
            long idSesion,
            String fechaEmision,
            String nombreZip,
            long tamanoZip,
            String hashZip,
            String hashDatasetFinal,
            String hashOperacionesFinal,
            int cantidadArchivos,
            String usuario,
            String equipo
    ) {

        StringBuilder c = new StringBuilder();

        anexarCampoCanonico(
                c,
                "VERSION",
                "BELDELOR_REGISTRO_EMISION_V1"
        );

        anexarCampoCanonico(
                c,
                "UUID_REPORTE",
                uuidReporte
        );

        anexarCampoCanonico(
                c,
                "ID_SESION",
                String.valueOf(idSesion)
        );

        anexarCampoCanonico(
                c,
                "FECHA_EMISION",
                fechaEmision
        );

        anexarCampoCanonico(
                c,
                "NOMBRE_ZIP",
                nombreZip
        );

        anexarCampoCanonico(
                c,
                "TAMANO_ZIP",
                String.valueOf(tamanoZip)
        );

        anexarCampoCanonico(
                c,
                "HASH_ZIP",
                hashZip
        );

        anexarCampoCanonico(
                c,
                "HASH_DATASET_FINAL",
                hashDatasetFinal
        );

        anexarCampoCanonico(
                c,
                "HASH_OPERACIONES_FINAL",
                hashOperacionesFinal
        );

        anexarCampoCanonico(
                c,
                "CANTIDAD_ARCHIVOS",
                String.valueOf(cantidadArchivos)
        );

        anexarCampoCanonico(
                c,
                "USUARIO",
                usuario
        );

        anexarCampoCanonico(
                c,
                "EQUIPO",
                equipo
        );

        return sha256Hex(c.toString());
    }

    private String calcularHashOperacion(
            SesionModoForense sesion,
            String tipoOperacion,
            String fechaHora,
            String detalle,
            String motivo,
            String hashDatasetAntes,
            String hashDatasetDespues
    ) {

        // A distinct version tag leads the text, so an operation's canonical string never equals
        // an emission record's string built from the same values.
        StringBuilder canonico = new StringBuilder();

        anexarCampoCanonico(
                canonico,
                "VERSION",
                "BELDELOR_OPERACION_FORENSE_V1"
        );

        // The session getters are called directly; verificarCadena rejects a null session before
        // this method runs.
        anexarCampoCanonico(
                canonico,
                "SESION",
                sesion.getUuidSesion()
        );

        anexarCampoCanonico(
                canonico,
                "TIPO",
                tipoOperacion
        );

        anexarCampoCanonico(
                canonico,
                "FECHA_HORA",
                fechaHora
        );

        anexarCampoCanonico(
                canonico,
                "DETALLE",
                detalle
        );

        anexarCampoCanonico(
                canonico,
                "MOTIVO",
                motivo
        );

        anexarCampoCanonico(
                canonico,
                "HASH_DATASET_ANTES",
                hashDatasetAntes
        );

        anexarCampoCanonico(
                canonico,
                "HASH_DATASET_DESPUES",
                hashDatasetDespues
        );

        anexarCampoCanonico(
                canonico,
                "USUARIO",
                sesion.getUsuarioSistema()
        );

        anexarCampoCanonico(
                canonico,
                "EQUIPO",
                sesion.getEquipo()
        );

        anexarCampoCanonico(
                canonico,
                "CUI_INDEX",
                sesion.getCuiIndex()
        );

        anexarCampoCanonico(
                canonico,
                "ID_LICENCIA",
                sesion.getIdLicencia()
        );

        return sha256Hex(canonico.toString());
    }

    private String valor(
            LinkedHashMap<String, String> fila,
            String clave
    ) {

        // A null row, a null key, a missing key and a null value all read as the empty string.
        if (fila == null || clave == null) {
            return "";
        }

        String valor = fila.get(clave);
        return valor == null ? "" : valor;
    }

    private void anexarCampoCanonico(
            StringBuilder destino,
            String nombre,
            String valor
    ) {

        // The length counts UTF-16 chars after normalization, so "ALTA" gives TIPO=4:ALTA and then
        // a newline. The prefix keeps a value that contains '=' or a newline from being read as
        // the next field.
        String n = normalizar(valor);

        destino
                .append(nombre)
                .append('=')
                .append(n.length())
                .append(':')
                .append(n)
                .append('\n');
    }

    private void actualizarDigestConValor(
            MessageDigest digest,
            String valor
    ) {

        // This uses the same encoding as the subscriber fingerprint: a 4-byte big-endian count of
        // UTF-8 bytes, then the bytes themselves.
        String n = normalizar(valor);
        byte[] bytes = n.getBytes(StandardCharsets.UTF_8);

        digest.update(
                ByteBuffer.allocate(4)
                        .putInt(bytes.length)
                        .array()
        );

        digest.update(bytes);
    }

    /**
     * The whole text is normalized and UTF-8 encoded, and the result is 64 lowercase hex
     * characters; verificarCadena compares these ignoring case.
     */
    private String sha256Hex(String texto) {
        return convertirHex(
                nuevoSha256().digest(
                        normalizar(texto)
                                .getBytes(StandardCharsets.UTF_8)
                )
        );
    }

    /**
     * A missing algorithm becomes an unchecked error, because every fingerprint in this class
     * depends on SHA-256.
     */
    private MessageDigest nuevoSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(
                    "SHA-256 no está disponible en esta JVM.",
                    e
            );
        }
    }

    private String convertirHex(byte[] bytes) {

        StringBuilder sb =
                new StringBuilder(bytes.length * 2);

        // Masking with 0xFF maps negative bytes to 0..255, so -1 prints as "ff".
        for (byte b : bytes) {
            sb.append(
                    String.format("%02x", b & 0xFF)
            );
        }

        return sb.toString();
    }

    private String normalizar(String valor) {

        String seguro = valor == null ? "" : valor;

        // CRLF and a lone CR both become LF before NFC, so stored values that differ only in line
        // endings or accent composition compare equal.
        seguro =
                seguro.replace("\r\n", "\n")
                        .replace('\r', '\n');

        return Normalizer.normalize(
                seguro,
                Normalizer.Form.NFC
        );
    }
}
