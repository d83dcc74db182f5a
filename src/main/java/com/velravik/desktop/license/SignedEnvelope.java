/*
 * Reads the two layers of a licence file: parse splits the raw bytes into a decoded payload and a
 * decoded signature, and parsePayload turns the payload bytes into ordered fields. Neither method
 * checks the signature; they only split and decode.
 */
package com.velravik.desktop.license;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The layout of a signed licence file: a text file whose first non-blank line is the Base64
 * payload and whose second is the Base64 Ed25519 signature over the payload bytes. The payload is
 * UTF-8 text of {@code name=value} lines, one field per line.
 */
public final class SignedEnvelope {

    private SignedEnvelope() {
    }

    /** Splits a licence file into payload and signature. */
    public static ParsedEnvelope parse(byte[] fileBytes) throws LicenseException {
        if (fileBytes == null) {
            throw new LicenseException(LicenseException.ErrorKind.MALFORMED, "no data");
        }
        // trim drops blank lines at both ends, and the split pattern swallows whitespace around
        // each line break, so blank lines between the two parts vanish too.
        String[] lines = new String(fileBytes, StandardCharsets.UTF_8).trim().split("\\s*\\R\\s*");
        // A third non-blank line is refused here, and so is empty input, which trims to "" and
        // splits into one element.
        if (lines.length != 2) {
            throw new LicenseException(LicenseException.ErrorKind.MALFORMED,
                    "expected a payload line and a signature line");
        }
        try {
            // Uses the basic Base64 decoder, so a line with characters outside its alphabet, such
            // as '-' or '_', is refused.
            return new ParsedEnvelope(Base64.getDecoder().decode(lines[0].trim()),
                    Base64.getDecoder().decode(lines[1].trim()));
        } catch (IllegalArgumentException e) {
            throw new LicenseException(LicenseException.ErrorKind.MALFORMED, "not Base64");
        }
    }

    /** The payload's fields in file order; a line without '=' or a repeated name is refused. */
    public static Map<String, String> parsePayload(byte[] payload) throws LicenseException {
        Map<String, String> fields = new LinkedHashMap<>();
        // \R matches every kind of line break, so CRLF and LF files read alike.
        for (String line : new String(payload, StandardCharsets.UTF_8).split("\\R")) {
            if (line.isBlank()) {
                continue;
            }
            int eq = line.indexOf('=');
            // eq <= 0 refuses lines without '=' and lines that start with '='. putIfAbsent returns
            // the earlier value for a repeated name, which is refused too. The value keeps any
            // further '=', so "a=b=c" gives name a and value b=c.
            if (eq <= 0 || fields.putIfAbsent(line.substring(0, eq).trim(),
                    line.substring(eq + 1).trim()) != null) {
                throw new LicenseException(LicenseException.ErrorKind.MALFORMED,
                        "bad payload line: " + line);
            }
        }
        return fields;
    }

    /** A licence file split into its two parts. */
    public static final class ParsedEnvelope {

        private final byte[] payload;

        private final byte[] signature;

        ParsedEnvelope(byte[] payload, byte[] signature) {
            this.payload = payload;
            this.signature = signature;
        }

        public byte[] getPayload() {
            // Returns copies, so callers cannot change the bytes held here; the constructor stores
            // the arrays as given.
            return payload.clone();
        }

        public byte[] getSignature() {
            return signature.clone();
        }
    }
}
