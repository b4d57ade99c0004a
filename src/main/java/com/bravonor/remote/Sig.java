/*
 * Wraps the JCA for ECDSA over P-256 with SHA-256 and carries keys and signatures as unpadded
 * base64url text. sign and verify work over the same raw bytes. publicKey and spki convert between
 * a key and its encoded text, and sha256Hex turns bytes into a hex digest.
 */
package com.bravonor.remote;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * P-256 sign/verify and the base64url wire encodings.  SPKI is the DER
 * SubjectPublicKeyInfo for P-256 (91 bytes total).
 */
public final class Sig {
    private Sig() {}

    public static String b64(final byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static byte[] unb64(final String value) {
        // The pattern allows at most two trailing '=' and rejects the standard '+' and '/'; a
        // length that cannot decode to whole bytes still throws IllegalArgumentException from
        // decode.
        if (value == null || !value.matches("[A-Za-z0-9_-]*={0,2}")) {
            throw new IllegalArgumentException("not base64url");
        }
        return Base64.getUrlDecoder().decode(value);
    }

    /** SHA256withECDSA over {@code data} with a P-256 private key. */
    public static String sign(final PrivateKey key, final byte[] data)
            throws GeneralSecurityException {
        final Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(data);
        // The JCA returns the ECDSA signature DER-encoded, and that form is what gets
        // base64url-encoded.
        return b64(signature.sign());
    }

    /** Verifies a SHA256withECDSA signature; any malformed input is simply false. */
    public static boolean verify(final PublicKey key, final byte[] data, final String sig) {
        try {
            final Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            signature.update(data);
            // Catching IllegalArgumentException turns a malformed sig string rejected by unb64
            // into false instead of an exception.
            return signature.verify(unb64(sig));
        } catch (GeneralSecurityException | IllegalArgumentException e) { return false; }
    }

    /** Loads a P-256 public key from base64 SPKI; rejects any other algorithm or size. */
    public static PublicKey publicKey(final String spki) throws GeneralSecurityException {
        final PublicKey key = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(unb64(spki)));
        // A P-256 SubjectPublicKeyInfo encodes to 91 bytes, so a key on a curve of another size
        // fails here even though KeyFactory accepted it.
        if (!"EC".equals(key.getAlgorithm()) || key.getEncoded().length != 91) {
            throw new GeneralSecurityException("not a P-256 SPKI");
        }
        return key;
    }

    public static String spki(final PublicKey key) { return b64(key.getEncoded()); }
    public static String sha256Hex(final byte[] bytes) {
        try {
            final StringBuilder out = new StringBuilder();
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters;
            // the checked exception arises only if SHA-256 is unavailable.
            for (final byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
                out.append(String.format("%02x", b));
            return out.toString();
        } catch (final GeneralSecurityException e) { throw new IllegalStateException(e); }
    }
}
