/*
 * Builds canonical texts for the request and response of the remote forensic registration
 * contract, and hashes or signs them. Both builders emit a fixed field order through anexar. When
 * the object is null they substitute empty values, or 0 and false for the numeric and boolean
 * fields, so every field is always present. hmacSha256Hex, sha256Hex and compararConstante pass
 * their inputs through the same normalizar. As a result, texts that differ only in line endings or
 * Unicode composition give identical digests and compare equal.
 */
package Servicios;

import Modelo.RespuestaRegistroRemotoForense;
import Modelo.SolicitudRegistroRemotoForense;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Canónicos y firmas del contrato de Registro Remoto Forense.
 *
 * <p>Cada campo del canónico se escribe como {@code NOMBRE=longitud:valor}
 * seguido de LF, con saltos de línea unificados y forma Unicode NFC.
 * Las firmas usan HMAC-SHA256 en hexadecimal minúsculo y la comparación
 * de firmas es en tiempo constante.</p>
 */
public final class CriptografiaRegistroRemotoForense {

    private CriptografiaRegistroRemotoForense() {
    }

    /**
     * The field order here is part of the signed format, so reordering or renaming any entry
     * changes every signature. For example, a request id abc is written as REQUEST_ID=3:abc
     * followed by LF.
     */
    public static String construirCanonicoSolicitud(SolicitudRegistroRemotoForense solicitud) {
        StringBuilder sb = new StringBuilder();
        anexar(sb, "VERSION", solicitud == null ? "" : solicitud.getVersion());
        anexar(sb, "REQUEST_ID", solicitud == null ? "" : solicitud.getRequestId());
        anexar(sb, "TIMESTAMP_UTC", solicitud == null ? "" : solicitud.getTimestampUtc());
        anexar(sb, "NONCE", solicitud == null ? "" : solicitud.getNonce());
        anexar(sb, "UUID_REPORTE", solicitud == null ? "" : solicitud.getUuidReporte());
        anexar(sb, "UUID_SESION", solicitud == null ? "" : solicitud.getUuidSesion());
        anexar(sb, "CUI_INDEX", solicitud == null ? "" : solicitud.getCuiIndex());
        anexar(sb, "ID_LICENCIA", solicitud == null ? "" : solicitud.getIdLicencia());
        anexar(sb, "VERSION_BELDELOR", solicitud == null ? "" : solicitud.getVersionBeldelor());
        anexar(sb, "FECHA_HORA_EMISION", solicitud == null ? "" : solicitud.getFechaHoraEmision());
        anexar(sb, "HASH_ZIP_SHA256", solicitud == null ? "" : solicitud.getHashZipSha256());
        // The size is signed as its decimal text from String.valueOf; a null request yields 0.
        anexar(sb, "TAMANO_ZIP_BYTES", solicitud == null ? "0" : String.valueOf(solicitud.getTamanoZipBytes()));
        anexar(sb, "HASH_DATASET_FINAL", solicitud == null ? "" : solicitud.getHashDatasetFinal());
        anexar(sb, "HASH_OPERACIONES_FINAL", solicitud == null ? "" : solicitud.getHashOperacionesFinal());
        anexar(sb, "HASH_REGISTRO_EMISION_SHA256", solicitud == null ? "" : solicitud.getHashRegistroEmisionSha256());
        anexar(sb, "CORREO_DESTINO", solicitud == null ? "" : solicitud.getCorreoDestino());
        return sb.toString();
    }

    public static String construirCanonicoRespuesta(RespuestaRegistroRemotoForense respuesta) {
        StringBuilder sb = new StringBuilder();
        anexar(sb, "VERSION", respuesta == null ? "" : respuesta.getVersion());
        anexar(sb, "REQUEST_ID", respuesta == null ? "" : respuesta.getRequestId());
        // OK is false for a null response as well as for a response that reports failure.
        anexar(sb, "OK", respuesta != null && respuesta.isOk() ? "true" : "false");
        anexar(sb, "CODIGO", respuesta == null ? "" : respuesta.getCodigo());
        anexar(sb, "MENSAJE", respuesta == null ? "" : respuesta.getMensaje());
        anexar(sb, "ESTADO_REGISTRO", respuesta == null ? "" : respuesta.getEstadoRegistro());
        anexar(sb, "ID_REGISTRO_REMOTO", respuesta == null ? "" : respuesta.getIdRegistroRemoto());
        anexar(sb, "FECHA_HORA_SERVIDOR", respuesta == null ? "" : respuesta.getFechaHoraServidor());
        anexar(sb, "ESTADO_CORREO", respuesta == null ? "" : respuesta.getEstadoCorreo());
        return sb.toString();
    }

    /**
     * A null text or key is treated as empty after normalisation; any provider failure surfaces as
     * an unchecked IllegalStateException.
     */
    public static String hmacSha256Hex(String texto, String secreto) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(normalizar(secreto).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(normalizar(texto).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo calcular HMAC-SHA256.", e);
        }
    }

    public static String sha256Hex(String texto) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return hex(md.digest(normalizar(texto).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo calcular SHA-256.", e);
        }
    }

    /**
     * Compares normalised UTF-8 bytes, so null and empty compare equal, as do a CRLF text and its
     * LF form.
     */
    public static boolean compararConstante(String primero, String segundo) {
        byte[] a = normalizar(primero).getBytes(StandardCharsets.UTF_8);
        byte[] b = normalizar(segundo).getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(a, b);
    }

    /**
     * The length prefix counts UTF-16 chars of the normalised value, not bytes; for example, a
     * composed é gives =1:é. Because of the prefix, a value containing LF or = cannot be read as
     * the start of the next field.
     */
    private static void anexar(StringBuilder sb, String nombre, String valor) {
        String normalizado = normalizar(valor);
        sb.append(nombre)
                .append('=')
                .append(normalizado.length())
                .append(':')
                .append(normalizado)
                .append('\n');
    }

    /**
     * CRLF must be replaced before lone CR, otherwise \r\n would turn into two LFs; for example,
     * a\r\nb and a\rb both become a\nb.
     */
    private static String normalizar(String valor) {
        String seguro = valor == null ? "" : valor;
        // Unifica saltos de línea y aplica NFC para que textos equivalentes
        // produzcan el mismo canónico.
        seguro = seguro.replace("\r\n", "\n").replace('\r', '\n');
        return java.text.Normalizer.normalize(seguro, java.text.Normalizer.Form.NFC);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte valor : bytes) {
            // Masking with 0xff prevents sign extension, so byte -1 prints ff; %02x pads single
            // digits, so 10 prints 0a.
            sb.append(String.format("%02x", valor & 0xff));
        }
        return sb.toString();
    }
}
