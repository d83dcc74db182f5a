/*
 * Reads and writes text files kept either as UTF-8 or in a legacy charset taken from the platform
 * or a system property. A cache keyed by absolute path records whether each file is pure ASCII and
 * whether it decodes as UTF-8, and an entry is valid only while the file's length and modification
 * time match. openReader and appendText use it to choose an encoding, while writeText and
 * newWriter fill a sibling temporary file and move it over the target.
 */
package com.velravik.desktop.util;

import com.biotools.meerkat.util.LegacyText;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public final class LegacyTextFiles {

    /**
     * Flags from one scan, tied to the length and modification time they were taken at; a scan
     * that finds only ASCII leaves utf8 true as well.
     */
    private static final class FileInfo {

        final long length;
        final long lastModified;
        final boolean ascii;
        final boolean utf8;

        FileInfo(long length, long lastModified, boolean ascii, boolean utf8) {
            this.length = length;
            this.lastModified = lastModified;
            this.ascii = ascii;
            this.utf8 = utf8;
        }

    }

    private static final Charset LEGACY_CHARSET = detectCharset();
    /**
     * Accessed only under the LegacyTextFiles class lock.
     */
    private static final Map<String, FileInfo> CACHE = new HashMap();
    public static final String LEGACY_CHARSET_PROPERTY = "velravik.legacyCharset";

    private LegacyTextFiles() {
    }

    public static Charset getLegacyCharset() {
        return LEGACY_CHARSET;
    }

    /**
     * Uses x-MacRoman on macOS and native.encoding elsewhere; the velravik.legacyCharset property
     * overrides either, and a missing or unsupported name falls back to windows-1252.
     */
    private static Charset detectCharset() {
        String cs;
        if (System.getProperty("os.name", "").toLowerCase().startsWith("mac"))
            cs = "x-MacRoman";
        else
            cs = System.getProperty("native.encoding");

        // Allow users of this application to override the platform
        // default charset via a system property
        if (null != System.getProperty(LEGACY_CHARSET_PROPERTY))
            cs = System.getProperty(LEGACY_CHARSET_PROPERTY);

        // A malformed name makes isSupported throw an IllegalArgumentException subclass, which is
        // swallowed so the fallback applies.
        try {
            if (null != cs && Charset.isSupported(cs))
                return Charset.forName(cs);
        } catch (IllegalArgumentException iae) {
        } // ignore

        return Charset.forName("windows-1252");
    }

    public static java.io.BufferedReader openReader(File file)
        throws IOException {
        // UTF-8 files, which include pure ASCII ones, are read as UTF-8 with a leading U+FEFF byte
        // order mark dropped; any other first character is pushed back, and an empty file pushes
        // nothing back.
        if (getFileInfo(file).utf8) {
            PushbackReader utf8Reader =
                new PushbackReader(
                new InputStreamReader(
                new FileInputStream(file),
                StandardCharsets.UTF_8));
            int first = utf8Reader.read();
            if (first != -1 && first != '\uFEFF')
                utf8Reader.unread(first);
            return new BufferedReader(utf8Reader);
        }

        // Reached only for non-ASCII files that are not valid UTF-8.
        return new BufferedReader(
            new InputStreamReader(new FileInputStream(file), LEGACY_CHARSET));
    }

    public static String readText(File file) throws IOException {
        byte[] buf = Files.readAllBytes(file.toPath());
        return LegacyText.decode(buf, LEGACY_CHARSET);
    }

    /**
     * The target changes only when the fully written name.tmp sibling is moved over it.
     */
    public static void writeText(File file, String text) throws IOException {
        Path tempPath = tempPathFor(file);
        Files.write(tempPath, LegacyText.encode(text, LEGACY_CHARSET));
        replaceFile(tempPath, file);
    }

    /**
     * Text reaches the target only when the writer is closed.
     */
    public static Writer newWriter(File file) throws IOException {
        return new SafeFileWriter(file);
    }

    /**
     * Appends in the file's existing encoding: LegacyText bytes for ASCII files, UTF-8 for UTF-8
     * files, and legacy bytes when that charset can encode the text. Otherwise the file is decoded
     * in full, joined with the text and rewritten. A missing or empty file is written whole.
     */
    public static synchronized void appendText(File file, String text)
        throws IOException {
        if (!file.exists() || file.length() == 0) {
            writeText(file, text);
            cacheFileInfo(file, scanFileInfo(file));
            return;
        }

        FileInfo info = getFileInfo(file);
        boolean appendAscii = isAscii(text);
        byte[] buf;
        if (info.ascii) {
            buf = LegacyText.encode(text, LEGACY_CHARSET);
        } else if (info.utf8) {
            buf = text.getBytes(StandardCharsets.UTF_8);
        } else if (LEGACY_CHARSET.newEncoder().canEncode(text)) {
            buf = text.getBytes(LEGACY_CHARSET);
        } else {
            writeText(file, readText(file) + text);
            cacheFileInfo(file, scanFileInfo(file));
            return;
        }

        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            fos.write(buf);
        }

        // Predicts the new flags instead of rescanning: the file stays ASCII only if both parts
        // were, and an ASCII file takes its utf8 flag from the appended bytes, because an ASCII
        // prefix cannot break UTF-8.
        boolean resultAscii = info.ascii && appendAscii;
        boolean resultUtf8 = info.ascii ? LegacyText.isUtf8(buf, 0, buf.length) : info.utf8;
        // Recording the current length and modification time lets getFileInfo reuse this entry
        // without a scan.
        cacheFileInfo(file, new FileInfo(file.length(), file.lastModified(), resultAscii, resultUtf8));
    }

    private static boolean isAscii(String text) {
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) >= 0x80)
                return false;
        return true;
    }

    /**
     * Any change in length or modification time, or no entry at all, triggers a full scan that
     * replaces the entry; a missing file makes the scan throw.
     */
    private static synchronized FileInfo getFileInfo(File file) throws IOException {
        String key = file.getAbsolutePath();
        FileInfo info = CACHE.get(key);
        if (info != null && info.length == file.length()
            && info.lastModified == file.lastModified())
            return info;

        info = scanFileInfo(file);
        CACHE.put(key, info);
        return info;
    }

    private static synchronized void cacheFileInfo(File file, FileInfo info) {
        CACHE.put(file.getAbsolutePath(), info);
    }

    /**
     * Reads 32 KB chunks and skips decoding while every byte is ASCII, then feeds each chunk to a
     * strict UTF-8 decoder until one fails. The 64 KB buffers fit a chunk plus at most three
     * carried bytes, and UTF-8 never yields more chars than bytes.
     */
    private static FileInfo scanFileInfo(File file) throws IOException {
        long length = file.length();
        long lastModified = file.lastModified();
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
        boolean ascii = true;
        boolean utf8 = true;

        ByteBuffer bytes = ByteBuffer.allocate(64 * 1024);
        CharBuffer chars = CharBuffer.allocate(64 * 1024);
        try (InputStream is = new BufferedInputStream(
            new FileInputStream(file))) {
            byte[] buf = new byte[32 * 1024];
            int read;
            while (utf8 && (read = is.read(buf)) != -1) {
                for (int i = 0; i < read && ascii; i++)
                    if (buf[i] < 0)
                        ascii = false;

                if (ascii)
                    continue;

                bytes.put(buf, 0, read);
                bytes.flip();

                // With endOfInput false, a sequence split across chunks stays in bytes; compact
                // moves it to the front for the next chunk.
                CoderResult result = decoder.decode(bytes, chars, false);
                if (result.isError())
                    utf8 = false;

                bytes.compact();
                chars.clear();
            }

            // With endOfInput true, a leftover partial sequence counts as an error, so a file
            // ending in a lone 0xC3 byte gets utf8 false.
            if (utf8 && !ascii) {
                bytes.flip();
                CoderResult result = decoder.decode(bytes, chars, true);
                if (result.isError() || bytes.hasRemaining()
                    || decoder.flush(chars).isError())
                    utf8 = false;
            }
        }

        return new FileInfo(length, lastModified, ascii, utf8);
    }

    /**
     * For example, notes.txt becomes notes.txt.tmp in the same directory.
     */
    private static Path tempPathFor(File file) {
        Path path = file.toPath();
        return path.resolveSibling(path.getFileName() + ".tmp");
    }

    private static void replaceFile(Path tempPath, File file)
        throws IOException {
        // Falls back to a plain replacing move when the file system rejects atomic moves.
        try {
            Files.move(tempPath, file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException atomicError) {
            Files.move(tempPath, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Buffers everything as UTF-8 in name.utf8.tmp while tracking whether the text is ASCII and
     * whether the legacy charset can encode it; close picks the final encoding.
     */
    private static final class SafeFileWriter extends Writer {

        private final File file;
        private final Path tempPath;
        private final Writer tempWriter;
        private final CharsetEncoder encoder = LEGACY_CHARSET.newEncoder();
        private boolean legacyEncodable = true;
        private boolean ascii = true;
        private boolean closed;

        SafeFileWriter(File file) throws IOException {
            this.file = file;
            tempPath = file.toPath().resolveSibling(file.getName() + ".utf8.tmp");
            tempWriter =
                new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(tempPath.toFile()),
                StandardCharsets.UTF_8));
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            // Skipped once both flags are false, since nothing can restore them; canEncode runs
            // only on non-ASCII text, one write call at a time.
            if (ascii || legacyEncodable) {
                CharBuffer buf = CharBuffer.wrap(cbuf, off, len);
                for (int i = off; i < off + len && ascii; i++)
                    if (cbuf[i] >= 0x80)
                        ascii = false;
                if (!ascii && legacyEncodable)
                    if (!encoder.canEncode(buf))
                        legacyEncodable = false;
            }

            tempWriter.write(cbuf, off, len);
        }

        @Override
        public void flush() throws IOException {
            tempWriter.flush();
        }

        @Override
        public void close() throws IOException {
            // closed is set first, so a repeated close returns at once even if the first one
            // failed partway.
            if (closed)
                return;

            closed = true;
            tempWriter.close();
            // ASCII text, or text the legacy charset cannot encode, keeps the UTF-8 file.
            if (ascii || !legacyEncodable) {
                replaceFile(tempPath, file);
                removeFromCache();
                return;
            }

            Path legacyTempPath = tempPathFor(file);
            try (Reader reader = new java.io.InputStreamReader(new FileInputStream(tempPath.toFile()),
                StandardCharsets.UTF_8);
                Writer writer =
                    new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(legacyTempPath.toFile()), LEGACY_CHARSET))) {
                char[] buf = new char[32 * 1024];
                int read;
                while ((read = reader.read(buf)) != -1)
                    writer.write(buf, 0, read);
            }

            // Legacy bytes that would scan as valid UTF-8 would be read back as UTF-8 by
            // openReader, so in that case the UTF-8 version is kept.
            if (scanFileInfo(legacyTempPath.toFile()).utf8) {
                Files.delete(legacyTempPath);
                replaceFile(tempPath, file);
            } else {
                Files.delete(tempPath);
                replaceFile(legacyTempPath, file);
            }
            // Forces a rescan on the next lookup.
            removeFromCache();
        }

        private void removeFromCache() {
            synchronized (LegacyTextFiles.class) {
                CACHE.remove(file.getAbsolutePath());
            }
        }

    }

}
