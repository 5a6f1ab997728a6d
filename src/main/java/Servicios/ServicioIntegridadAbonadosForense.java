/*
 * Builds one SHA-256 hex fingerprint over four lists of rows, where each row maps column names to
 * text. calcularHash puts a version tag into a single digest and then passes the four lists, in a
 * fixed order, to procesarSeccion. That method writes a section marker, the section name, the row
 * count and, for each row, only the columns named in the matching CAMPOS array. Every string goes
 * through actualizar, which normalizes it and writes a 4-byte length before its UTF-8 bytes, so
 * the boundaries between values are part of the hash.
 */
package Servicios;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.List;

public class ServicioIntegridadAbonadosForense {

    /**
     * This tag goes into the digest before any data, so changing it changes every fingerprint,
     * even for identical rows.
     */
    private static final String VERSION = "BELDELOR_ABONADOS_FORENSE_V1";

    public String calcularHash(
            List<LinkedHashMap<String, String>> abonados,
            List<LinkedHashMap<String, String>> aliases,
            List<LinkedHashMap<String, String>> relaciones,
            List<LinkedHashMap<String, String>> vinculosImportacion
    ) {

        MessageDigest digest = nuevoSha256();

        actualizar(digest, VERSION);

        // The order of the sections is part of the hash: swapping two calls or two arguments gives
        // a different result for the same data.
        procesarSeccion(
                digest,
                "ABONADOS",
                abonados,
                CAMPOS_ABONADOS
        );

        procesarSeccion(
                digest,
                "ALIASES",
                aliases,
                CAMPOS_ALIASES
        );

        procesarSeccion(
                digest,
                "RELACIONES",
                relaciones,
                CAMPOS_RELACIONES
        );

        procesarSeccion(
                digest,
                "VINCULOS_IMPORTACION",
                vinculosImportacion,
                CAMPOS_VINCULOS
        );

        return convertirHex(digest.digest());
    }

    private void procesarSeccion(
            MessageDigest digest,
            String nombre,
            List<LinkedHashMap<String, String>> filas,
            String[] campos
    ) {

        // Byte 29 opens each section and byte 30 opens each row; with the length prefixes, they
        // keep section and row boundaries in the hashed stream.
        digest.update((byte) 29);

        actualizar(digest, nombre);

        // A null list is hashed as the count "0" with no rows, so null and an empty list give the
        // same fingerprint.
        actualizar(
                digest,
                String.valueOf(
                        filas == null ? 0 : filas.size()
                )
        );

        if (filas == null) {
            return;
        }

        for (LinkedHashMap<String, String> fila : filas) {

            digest.update((byte) 30);

            // Fields are read in array order, not map order; any key not in the array is ignored.
            for (String campo : campos) {

                actualizar(
                        digest,
                        valor(fila, campo)
                );
            }
        }
    }

    private String valor(
            LinkedHashMap<String, String> fila,
            String clave
    ) {

        // A null row still gets its row marker and then hashes as an empty string for every field.
        if (fila == null) {
            return "";
        }

        String valor = fila.get(clave);

        // A missing key and a null value both hash exactly like an empty string.
        return valor == null ? "" : valor;
    }

    private void actualizar(
            MessageDigest digest,
            String valor
    ) {

        // Example: "abc" becomes the bytes 00 00 00 03 and then 61 62 63; the big-endian prefix
        // counts UTF-8 bytes, so "ñ" gets a prefix of 2.
        String normalizado = normalizar(valor);

        byte[] bytes =
                normalizado.getBytes(StandardCharsets.UTF_8);

        digest.update(
                ByteBuffer.allocate(4)
                        .putInt(bytes.length)
                        .array()
        );

        digest.update(bytes);
    }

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

    private String normalizar(String valor) {

        String seguro = valor == null ? "" : valor;

        // CRLF and a lone CR both become LF, and NFC merges composed and decomposed accents, so
        // these variants of the same text hash the same.
        seguro = seguro.replace("\r\n", "\n")
                .replace('\r', '\n');

        return Normalizer.normalize(
                seguro,
                Normalizer.Form.NFC
        );
    }

    /**
     * Each byte is masked to 0..255 and printed as two lowercase hex digits, so -1 becomes "ff"
     * and a 32-byte digest gives 64 characters.
     */
    private String convertirHex(byte[] bytes) {

        StringBuilder sb =
                new StringBuilder(bytes.length * 2);

        for (byte valor : bytes) {

            sb.append(
                    String.format(
                            "%02x",
                            valor & 0xFF
                    )
            );
        }

        return sb.toString();
    }

    /**
     * Adding, removing or reordering entries in any of these arrays changes every fingerprint
     * computed afterwards.
     */
    private static final String[] CAMPOS_ABONADOS = {

            "id_abonado_original",
            "numero_mostrado",
            "clave_normalizada",
            "alias",
            "observaciones",
            "fuente_alta",
            "fecha_alta",
            "activo",
            "fecha_hora_snapshot"
    };

    private static final String[] CAMPOS_ALIASES = {

            "id_alias_original",
            "id_abonado_original",
            "numero_original",
            "clave_normalizada",
            "fuente",
            "fecha_alta",
            "fecha_hora_snapshot"
    };

    private static final String[] CAMPOS_RELACIONES = {

            "id_evento_original",
            "orden_evento",
            "id_abonado_original",
            "origen_asignacion",
            "id_importacion_original",
            "fecha_asignacion",
            "fecha_hora_snapshot"
    };

    private static final String[] CAMPOS_VINCULOS = {

            "id_importacion_original",
            "id_abonado_original",
            "origen_vinculo",
            "numero_declarado",
            "clave_normalizada",
            "fecha_vinculacion",
            "tipo_fuente",
            "nombre_archivo",
            "hash_archivo",
            "estado_importacion",
            "fecha_hora_snapshot"
    };
}
