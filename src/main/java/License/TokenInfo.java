/*
 * Holds the verified payload of a licence token, and parseAndVerify is the only way to build one.
 * It splits the token, recomputes the HMAC over the first two parts with LicensingCryptoUtils and
 * compares it with the decoded third part. Only then does it check the header and read the payload
 * fields. Instances are immutable; getFechaConexionMinima is the one method that depends on the
 * current date.
 */
package License;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Base64;

/**
 * Token de licencia publicado en el CSV: cabecera.payload.firma en Base64 URL, firmado con
 * HMAC-SHA256 (cabecera alg=HS256, typ=BELDELOR, ver=1). Solo se construye desde un token cuya
 * firma verifica.
 */
public final class TokenInfo {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String idLicencia;
    private final String cuiIndex;
    private final LocalDate exp;
    /**
     * Never null from parseAndVerify: a missing grace gives 0, and negative values are clamped to
     * 0.
     */
    private final Integer graceDays;
    private final String nonce;
    /**
     * Null when the payload has no iat_utc.
     */
    private final Instant issuedAtUtc;

    private TokenInfo(String idLicencia, String cuiIndex, LocalDate exp, Integer graceDays,
                      String nonce, Instant issuedAtUtc) {
        this.idLicencia = idLicencia;
        this.cuiIndex = cuiIndex;
        this.exp = exp;
        this.graceDays = graceDays;
        this.nonce = nonce;
        this.issuedAtUtc = issuedAtUtc;
    }

    /**
     * Verifica la firma con el secreto y devuelve el payload tipado. Firma, estructura o cabecera
     * inválidas (o la falta de secreto) lanzan una excepción con el motivo.
     */
    public static TokenInfo parseAndVerify(String token, String secreto) throws Exception {
        if (token == null || token.isBlank()) throw new IllegalArgumentException("Token vacío");
        // split drops trailing empty strings, so "a.b." yields two parts and fails the structure
        // check. "a.b.c.d" yields four and fails too.
        String[] partes = token.trim().split("\\.");
        if (partes.length != 3) throw new IllegalArgumentException("Estructura de token inválida");

        Base64.Decoder dec = Base64.getUrlDecoder();
        // The signature is checked before any JSON is parsed. The signed input is the ASCII text
        // "header.payload" exactly as transmitted, not the decoded JSON.
        byte[] firma = LicensingCryptoUtils.firmaHmacSha256(secreto,
                (partes[0] + "." + partes[1]).getBytes(StandardCharsets.US_ASCII));
        // MessageDigest.isEqual compares the full arrays rather than stopping at the first
        // differing byte. Invalid Base64 in the signature makes the decoder throw
        // IllegalArgumentException.
        if (!MessageDigest.isEqual(firma, dec.decode(partes[2]))) {
            throw new SecurityException("Firma inválida");
        }

        JsonNode cab = MAPPER.readTree(dec.decode(partes[0]));
        // All three checks must pass. A missing ver reads as 0 and is rejected.
        if (!"HS256".equals(cab.path("alg").asText()) || !"BELDELOR".equals(cab.path("typ").asText())
                || cab.path("ver").asInt() != 1) {
            throw new IllegalArgumentException("Cabecera de token no admitida");
        }

        JsonNode p = MAPPER.readTree(dec.decode(partes[1]));
        // texto trims and treats blank as missing, so "exp": " " fails the completeness check.
        String cui = texto(p, "cui_index");
        String id = texto(p, "id");
        String expTxt = texto(p, "exp");
        if (cui == null || id == null || expTxt == null) {
            throw new IllegalArgumentException("Payload incompleto");
        }
        String iat = texto(p, "iat_utc");
        return new TokenInfo(
                id,
                cui.toUpperCase(java.util.Locale.ROOT),
                LocalDate.parse(expTxt),
                p.hasNonNull("grace") ? Math.max(0, p.get("grace").asInt()) : 0,
                texto(p, "nonce"),
                iat == null ? null : Instant.parse(iat));
    }

    private static String texto(JsonNode n, String campo) {
        JsonNode v = n.get(campo);
        // A missing field and an explicit JSON null both give null.
        if (v == null || v.isNull()) return null;
        String s = v.asText().trim();
        return s.isEmpty() ? null : s;
    }

    public String getIdLicencia() { return idLicencia; }

    public String getCuiIndex() { return cuiIndex; }

    public LocalDate getExp() { return exp; }

    public Integer getGraceDays() { return graceDays; }

    public String getNonce() { return nonce; }

    public Instant getIssuedAtUtc() { return issuedAtUtc; }

    /** Hoy (AR) más los días de gracia offline; null si el token no concede gracia. */
    public LocalDate getFechaConexionMinima() {
        // With grace 7, each call returns today in the AR zone plus 7 days, so the result moves
        // with the calendar. Zero grace gives null.
        if (graceDays == null || graceDays <= 0) return null;
        return LocalDate.now(BeldelorLicensingConfig.ZONE_ID_AR).plusDays(graceDays);
    }
}
