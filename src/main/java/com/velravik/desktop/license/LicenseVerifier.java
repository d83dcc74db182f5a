package com.velravik.desktop.license;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

/**
 * Verifies Ed25519-signed licence files, the trial licence included: the
 * {@code keyId} in the payload must name a known public key, and the signature
 * must match under that key.
 */
public final class LicenseVerifier {

    /** Fixed header of an Ed25519 X.509 SubjectPublicKeyInfo structure. */
    private static final byte[] SPKI_HEADER = HexFormat.of().parseHex("302a300506032b6570032100");

    private final Map<String, PublicKey> publicKeys;

    public LicenseVerifier(Map<String, PublicKey> publicKeys) {
        // Later changes to the caller's map have no effect, and Map.copyOf rejects null keys and
        // values.
        this.publicKeys = Map.copyOf(publicKeys);
    }

    /**
     * Converts a raw 32-byte Ed25519 public key into a key object. A wrong
     * length is refused.
     */
    public static PublicKey parseRawPublicKey(byte[] raw) throws GeneralSecurityException {
        if (raw.length != 32) {
            throw new InvalidKeyException("an Ed25519 public key has 32 bytes, not " + raw.length);
        }
        // The X.509 form is the SPKI header followed by the 32 raw key bytes, which is what
        // X509EncodedKeySpec expects.
        byte[] x509 = new byte[SPKI_HEADER.length + raw.length];
        System.arraycopy(SPKI_HEADER, 0, x509, 0, SPKI_HEADER.length);
        System.arraycopy(raw, 0, x509, SPKI_HEADER.length, raw.length);
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(x509));
    }

    /** Decodes a Base64-encoded raw Ed25519 public key. */
    public static PublicKey parseBase64PublicKey(String base64) throws GeneralSecurityException {
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeyException("the public key is not Base64");
        }
        return parseRawPublicKey(raw);
    }

    /**
     * Verifies a signed licence file and returns the licence.
     *
     * @throws LicenseException when the license must not take effect
     */
    public LicenseData verifyLicense(byte[] fileBytes) throws LicenseException {
        return LicenseData.fromMap(verifySignedPayload(fileBytes));
    }

    /**
     * Verifies the signed envelope of a licence file and returns its payload
     * fields - with the same rules as {@link #verifyLicense}, only without
     * reading the fields as a licence.
     */
    public Map<String, String> verifySignedPayload(byte[] fileBytes) throws LicenseException {
        SignedEnvelope.ParsedEnvelope envelope = SignedEnvelope.parse(fileBytes);
        byte[] payload = envelope.getPayload();
        // The payload is parsed before the signature check only to find keyId; its fields are
        // returned only after the check passes.
        Map<String, String> fields = SignedEnvelope.parsePayload(payload);

        String keyId = fields.get("keyId");
        // A missing keyId and an unknown one both end in UNKNOWN_KEY.
        PublicKey key = keyId == null ? null : publicKeys.get(keyId);
        if (key == null) {
            throw new LicenseException(LicenseException.ErrorKind.UNKNOWN_KEY,
                    "signed with unknown key " + keyId);
        }
        // Checked over the exact payload bytes from the envelope, not over a re-serialization of
        // the fields.
        if (!verifySignature(key, payload, envelope.getSignature())) {
            throw new LicenseException(LicenseException.ErrorKind.BAD_SIGNATURE,
                    "signature does not match");
        }
        return fields;
    }

    /**
     * Verifies a signature.
     *
     * @return true when {@code signatureBytes} is a valid Ed25519 signature by
     *     {@code key} over {@code payloadBytes}
     */
    public static boolean verifySignature(PublicKey key, byte[] payloadBytes, byte[] signatureBytes) {
        try {
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(key);
            sig.update(payloadBytes);
            return sig.verify(signatureBytes);
        } catch (GeneralSecurityException e) {
            // Provider, key or malformed-signature errors count as a mismatch, so callers see
            // BAD_SIGNATURE instead of an exception.
            return false;
        }
    }
}
