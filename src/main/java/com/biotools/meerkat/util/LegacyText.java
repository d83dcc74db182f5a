/*
 * Provides the byte-level rules for text that may be UTF-8 or a legacy charset. isUtf8 is the
 * test, and decode uses it to choose a charset on read. encode picks bytes on write so that decode
 * chooses that same charset again. The charset is never recorded, only inferred from the bytes, so
 * decode and encode must stay in step.
 */
package com.biotools.meerkat.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Turns text into bytes and back for files that may be either UTF-8 or a legacy charset, by the
 * same rules that LegacyTextFiles applies to whole files.
 */
public final class LegacyText {

    private LegacyText() {
    }

    /**
     * True when the bytes decode as UTF-8 with no malformed or unmappable input; ASCII and an empty
     * range pass.
     */
    public static boolean isUtf8(byte[] buf, int off, int len) {
        try {
            // A fresh decoder set to REPORT throws on bad input. new String with UTF_8 would
            // instead substitute replacement characters and never fail.
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(buf, off, len));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }

    /**
     * Reads the bytes as UTF-8 when they are valid UTF-8, dropping a leading byte order mark, and
     * in the legacy charset otherwise.
     */
    public static String decode(byte[] buf, Charset legacy) {
        if (!isUtf8(buf, 0, buf.length))
            return new String(buf, legacy);
        String text = new String(buf, StandardCharsets.UTF_8);
        // Only the UTF-8 path drops a byte order mark; legacy bytes are taken as they are.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /**
     * Writes the text in the legacy charset, or in UTF-8 when the legacy charset cannot hold it or
     * when its legacy bytes would pass as UTF-8 and so be read back wrongly by decode.
     */
    public static byte[] encode(String text, Charset legacy) {
        // canEncode tests the whole text, so a single character outside the legacy charset sends
        // the entire text to UTF-8.
        if (!legacy.newEncoder().canEncode(CharBuffer.wrap(text)))
            return text.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = text.getBytes(legacy);
        // ASCII text gives the same bytes both ways, and passes here unchanged.
        if (isUtf8(bytes, 0, bytes.length))
            return text.getBytes(StandardCharsets.UTF_8);
        return bytes;
    }
}
