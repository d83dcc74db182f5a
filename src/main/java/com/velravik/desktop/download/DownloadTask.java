package com.velravik.desktop.download;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.progress.BackgroundTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * A task that downloads a file from a given URL, periodically updating
 *   the progress re. the number of bytes read.
 */
public class DownloadTask implements BackgroundTask {

    /** URL to download from. */
    private URL url;

    /** File to write to. */
    private File file;

    /** Size the download must have, from the update feed, -1 when unknown. */
    private long expectedLength = -1L;

    /** SHA-256 of the expected download, {@code null} when there is none. */
    private String expectedSha256;

    /** Flag: has cancel been invoked? */
    private boolean canceled = false;

    /** Total size of the download as reported by the server, -1 when unknown. */
    private volatile int totalBytes;

    /** Progress (0 before any data download, 100 when done). */
    private volatile int progress;

    /** Exception, if there has been an error with the download. */
    private volatile Exception error;

    /**
     * Instantiate with the URL to download from and the file to write to.
     *
     * @param  url     the URL to download from
     * @param  file    the file to write to
     */
    public DownloadTask(URL url, File file) {
        this.url = url;
        this.file = file;
    }

    /**
     * Sets what the download is expected to be - its size and its
     *   SHA-256, both taken from the update feed.
     *
     * @param  length   expected length in bytes, -1 when unknown
     * @param  sha256   expected SHA-256, may be {@code null}
     */
    public void setExpected(long length, String sha256) {
        this.expectedLength = length;
        this.expectedSha256 = sha256;
    }

    /**
     * Returns the error, if run() had thrown any exception, else returns null.
     *
     * @return  error (before run() was called this will always return null)
     */
    public Exception getError() {
        return error;
    }

    /**
     * Returns the total size of the download as reported by the web server.
     *
     * @return  number of bytes, -1 when unknown
     */
    public int getTotalBytes() {
        return totalBytes;
    }

    /**
     * Calculates the progress (in percent).
     *
     * @return  progress
     */
    @Override
    public int getProgress() {
        return progress;
    }

    /**
     * Cancels the task (causes stop). Will also delete the target-file.
     */
    @Override
    public void cancel() {
        canceled = true;
        file.delete();
    }

    /**
     * Downloads are cancellable.
     *
     * @return  always {@code true}
     */
    @Override
    public boolean isCancellable() {
        return true;
    }

    /**
     * Returns a description of the task.
     *
     * @return  status description
     */
    @Override
    public String getTitle() {
        if (canceled) {
            return Messages.getString("DownloadTask.Canceled");
        } else {
            return Messages.format("DownloadTask.DownloadingPattern", new Object[] {
                    new Integer(totalBytes / 1024)});
        }
    }

    /**
     * Downloads the file defined by a given URL to the given output
     *   file. Blocks until the download is finished; errors are kept
     *   for getError().
     */
    @Override
    public void run() {
        try {
            error = null;
            download();
        } catch (Exception exc) {
            // Any failure, including a size or checksum mismatch, removes the file, so no partial
            // or unverified download is left behind.
            file.delete();
            exc.printStackTrace();
            error = exc;
        }
    }

    /**
     * Performs the download, writing read data to the file specified.
     *
     * @throws  IOException    when there is an I/O problem
     */
    public void download() throws IOException {
        // Reset so the same task can be run again after a cancel.
        canceled = false;
        progress = 0;

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(20000);  // 20sec
        conn.setReadTimeout(60000);     // 1min
        conn.connect();
        int responseCode = conn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("download failed: HTTP " + responseCode);
        }

        long fileLength = conn.getContentLengthLong();
        // The server reports -1 when it sends no length, which stays -1 here; lengths above
        // Integer.MAX_VALUE are capped so the cast cannot wrap to a negative value.
        totalBytes = (int) Math.min(Integer.MAX_VALUE, fileLength);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exc) {
            // Wrapped so callers only ever handle IOException.
            throw new IOException(exc);
        }
        long received = 0;
        try (InputStream in = new BufferedInputStream(conn.getInputStream());
             OutputStream out = new BufferedOutputStream(
                     new FileOutputStream(file))) {
            byte[] buf = new byte[65536];
            int len;
            len = in.read(buf);

            // Cancellation is noticed between reads, i.e. after at most one more 64 KiB chunk.
            while (len >= 0 && !canceled) {
                out.write(buf, 0, len);
                // The digest is fed exactly the bytes written, so the checksum covers the file as
                // it lies on disk.
                digest.update(buf, 0, len);
                received += len;
                if (fileLength > 0) {
                    // The multiplication is done in long before dividing, so progress does not sit
                    // at 0 for most of the download; e.g. 524288 of 2097152 bytes gives 100 *
                    // 524288 / 2097152 = 25. It is skipped while the length is unknown (-1) or
                    // zero.
                    progress = (int) (100 * received / fileLength);
                }
                len = in.read(buf);
            }

        } finally {
            // The streams are already closed when this runs, as try-with-resources closes them
            // before the finally block.
            conn.disconnect();
        }
        if (canceled) {
            // the partially downloaded file is removed by cancel() itself
            return;
        }
        // Skipped when the server reports no length.
        if (fileLength >= 0 && received != fileLength) {
            // a truncated download is a failure
            throw new IOException("download incomplete: " + received
                    + " of " + fileLength + " bytes");
        }
        if (expectedLength >= 0 && received != expectedLength) {
            throw new IOException("download has " + received
                    + " bytes, the update feed says " + expectedLength);
        }
        if (expectedSha256 != null) {
            // HexFormat.of() writes lowercase hex and equals() is case-sensitive, so the SHA-256
            // from the update feed must be lowercase to match.
            String sha256 = HexFormat.of().formatHex(digest.digest());
            if (!expectedSha256.equals(sha256)) {
                throw new IOException("download does not match its"
                        + " SHA-256 checksum");
            }
        }
    }

}
