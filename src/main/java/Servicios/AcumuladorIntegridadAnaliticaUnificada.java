/*
 * Builds a SHA-256 fingerprint over a run of unified analytic records and counts them as they
 * arrive. Each record is written field by field in a fixed order, each field prefixed with its
 * 4-byte big-endian UTF-8 length, and the record is closed with a 0x1E byte, so the same records
 * in the same order give the same hash. construir reports the count and finalizes the digest to
 * lowercase hex only when the pass was complete; it should be the last call on an instance,
 * because finalizing resets the MessageDigest.
 */
package Servicios;

import Modelo.Analisis.IntegridadUniversoAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class AcumuladorIntegridadAnaliticaUnificada {

    /**
     * Hashed as the first field of every record, so hashes made under another layout label cannot
     * match these.
     */
    private static final String VERSION_CANONICA = "BELDELOR-UA-HASH-V1";
    private final MessageDigest digest;
    /**
     * Scratch buffer for the length prefix, reused on every field; together with the digest this
     * makes an instance single-threaded.
     */
    private final byte[] longitudCampo = new byte[4];
    /**
     * Counts only non-null records and is reported even when the hash is withheld.
     */
    private long registros;

    AcumuladorIntegridadAnaliticaUnificada() {
        try {
            // SHA-256 is one of the algorithms every Java platform must provide, so this failure
            // is not expected in practice.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(
                    "SHA-256 no está disponible.",
                    ex);
        }
    }

    /**
     * A null record changes neither the hash nor the count. The call order below is part of the
     * hash format: reordering, adding or dropping a field changes every resulting hash.
     */
    void incorporar(RegistroAnaliticoUnificado r) {

        if (r == null) {
            return;
        }

        campo(VERSION_CANONICA);
        // Enums are hashed by name, and a null enum hashes the same as an empty field.
        campo(r.getOrigenDatos() == null
                ? ""
                : r.getOrigenDatos().name());
        campo(r.getIdEvento());
        campo(r.getIdFuenteOtra());
        campo(r.getIdRegistroOtraFuente());
        campo(r.getFechaHora());
        campo(r.getFin());
        campo(r.getTipoAnalitico() == null
                ? ""
                : r.getTipoAnalitico().name());
        campo(r.getModoOperacion());
        campo(r.getNumeroA());
        campo(r.getNumeroB());
        campo(r.getDireccionEvento());
        campo(r.getOrigenNormalizado());
        campo(r.getDestinoNormalizado());
        campo(r.getDuracionVolumen());
        campo(r.getNumeroIdentidadTecnica());
        campo(r.getImsi());
        campo(r.getImei());
        campo(r.getIp());
        campo(r.getTipoTrafico());
        campo(r.getEstadoSms());
        campo(r.getCelda());
        campo(r.getDireccionCelda());
        campo(r.getLocalidad());
        campo(r.getProvincia());
        campo(r.getLatitud());
        campo(r.getLongitud());
        campo(r.getRadioCobertura());
        campo(r.getAzimut());
        campo(r.getAperturaHorizontal());
        campo(r.getProcedenciaImportacion());
        campo(r.getCriterioFuente());
        campo(r.getValorConsultadoFuente());
        campo(r.getNombreArchivoFuente());
        campo(r.getFormatoOrigenFuente());

        // Separador entre registros.
        digest.update((byte) 0x1E);
        registros++;
    }

    /**
     * With recorridoCompleto false the digest is left unfinished and the hash is empty, while the
     * count is still filled in.
     */
    IntegridadUniversoAnalitico construir(boolean recorridoCompleto) {

        IntegridadUniversoAnalitico salida =
                new IntegridadUniversoAnalitico();

        salida.setRegistros(registros);
        salida.setRecorridoCompleto(recorridoCompleto);
        salida.setSha256(recorridoCompleto
                ? hex(digest.digest())
                : "");
        return salida;
    }

    /**
     * The length prefix keeps field boundaries unambiguous: fields "ab","c" hash as 00 00 00 02
     * 'a' 'b' 00 00 00 01 'c', which differs from "a","bc".
     */
    private void campo(Object valor) {

        byte[] bytes = normalizar(valor)
                .getBytes(StandardCharsets.UTF_8);
        int longitud = bytes.length;

        longitudCampo[0] = (byte) (longitud >>> 24);
        longitudCampo[1] = (byte) (longitud >>> 16);
        longitudCampo[2] = (byte) (longitud >>> 8);
        longitudCampo[3] = (byte) longitud;

        digest.update(longitudCampo);
        digest.update(bytes);
    }

    /**
     * Null and blank values both become "", surrounding whitespace is ignored, and line endings
     * are unified, so "a\r\nb" and "a\rb" both hash as "a\nb"; non-string values hash through
     * their String.valueOf text.
     */
    private String normalizar(Object valor) {
        if (valor == null) {
            return "";
        }
        return String.valueOf(valor)
                .trim()
                .replace("\r\n", "\n")
                .replace('\r', '\n');
    }

    /**
     * Two hex digits per byte, so a 32-byte digest yields 64 characters; b & 0xFF turns a byte
     * such as -1 into 255, printed "ff".
     */
    private String hex(byte[] bytes) {

        StringBuilder sb =
                new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            sb.append(String.format(
                    Locale.ROOT,
                    "%02x",
                    b & 0xFF));
        }

        return sb.toString();
    }
}
