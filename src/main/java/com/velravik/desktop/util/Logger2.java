package com.velravik.desktop.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static logging for the desktop app and the servers. Each message is appended to a dated log file in
 * the log directory (by default the working directory's logs/ folder) and echoed to the console when
 * the level allows it: level 0 echoes nothing, 1 errors, 2 warnings too, 3 everything.
 */
public final class Logger2 {

    private static final int ERROR = 1;
    private static final int WARN = 2;
    private static final int INFO = 3;

    /** Log lines carry the milliseconds since this class was loaded. */
    private static final long START = System.currentTimeMillis();

    private static int level = INFO;
    private static int mode = 0;
    private static String logDir = "logs";

    private Logger2() {
    }

    public static synchronized void setLevel(int newLevel) {
        level = newLevel;
    }

    public static synchronized void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * 0 for the desktop app, which shows error windows; 1 (console) and 2 (server, as RoomServer sets
     * it) show none.
     */
    public static synchronized int getDisplayMode() {
        return mode;
    }

    /**
     * Sets the folder the log files go to; a trailing separator is dropped, and the folder is made on
     * the first write.
     */
    public static synchronized void setLogDir(String dir) {
        while (dir.length() > 1 && (dir.endsWith("/") || dir.endsWith(File.separator)))
            dir = dir.substring(0, dir.length() - 1);
        logDir = dir;
    }

    public static void setDirectory(String dir) { setLogDir(dir); }

    /** The log folder, without a trailing separator. */
    public static synchronized String getLogDir() {
        return logDir;
    }

    public static String logDir() { return getLogDir(); }

    /**
     * The current time in parts: [0] the date (yyyy-MM-dd), [1] date and time fit for a file or folder
     * name (yyyy-MM-dd_HH-mm-ss), [2] the time of day (HH:mm:ss).
     */
    public static String[] getTimestampParts() {
        Date now = new Date();
        return new String[] {
            new SimpleDateFormat("yyyy-MM-dd").format(now),
            new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(now),
            new SimpleDateFormat("HH:mm:ss").format(now) };
    }

    public static String[] getLogParts() { return getTimestampParts(); }

    public static String[] timestampParts() { return getTimestampParts(); }

    /** The day's hand history file in the log folder. */
    public static String getHandLogPath() {
        return getLogDir() + "/hands-" + getTimestampParts()[0] + ".txt";
    }

    public static String logFileName() { return getHandLogPath(); }

    public static void info(String message) {
        write(INFO, "OK ", message);
    }

    public static void log(String message) { info(message); }

    public static void logInfo(String message) { info(message); }

    public static void logMessage(String message) { info(message); }

    public static void warn(String message) {
        write(WARN, "DBG", message);
    }

    public static void error(String message, Throwable t) {
        String text = message == null ? "" : message;
        if (t != null)
            text = (text.length() > 0 ? text + "\n" : "") + getStackTraceText(t);
        write(ERROR, "ERR", text);
    }

    public static void error(String message) { error(message, null); }

    public static void error(Throwable t) { error(null, t); }

    public static void Error(String message) { error(message); }

    public static void logError(String message) { error(message); }

    public static void logError(Throwable t) { error(t); }

    public static void exception(Throwable t) { error(t); }

    public static void logException(Throwable t) { error(t); }

    public static void log(Throwable t) { error(t); }

    /** Appends a chat line to the day's chat log. */
    public static void logChat(String name, String message) {
        String[] parts = getTimestampParts();
        append("chat-" + parts[0] + ".log", parts[2] + " " + name + ": " + message);
    }

    public static String getStackTraceText(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    public static String getStackTrace(Throwable t) { return getStackTraceText(t); }

    private static void write(int severity, String tag, String message) {
        String[] parts = getTimestampParts();
        // The form com.b.a.logparse.LogLine reads: "<ms since start> [<thread>] <tag> <text>",
        // each further line of the text (a stack trace) as its own STACK line.
        String prefix = (System.currentTimeMillis() - START) + " [" + Thread.currentThread().getName() + "] ";
        String[] lines = message.split("\n");
        StringBuilder line = new StringBuilder(prefix).append(tag).append(' ').append(lines[0]);
        for (int i = 1; i < lines.length; i++)
            line.append('\n').append(prefix).append("STACK ").append(lines[i]);
        int echoLevel;
        synchronized (Logger2.class) {
            echoLevel = level;
        }
        if (severity <= echoLevel) {
            if (severity == ERROR)
                System.err.println(line);
            else
                System.out.println(line);
        }
        append("log-" + parts[0] + ".log", line.toString());
    }

    private static synchronized void append(String fileName, String line) {
        File dir = new File(getLogDir());
        try {
            dir.mkdirs();
            Files.write(new File(dir, fileName).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("Could not write log " + new File(dir, fileName) + ": " + e);
        }
    }

}
