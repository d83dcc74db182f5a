package com.velravik.desktop.util;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

/**
 * Clock readings for the desktop app and the servers: the current time in milliseconds, microseconds
 * or seconds, the time passed since a reading or since the process started, and their text forms.
 */
public final class TimeFormatter {

    private static final long START_MILLIS = ManagementFactory.getRuntimeMXBean().getStartTime();

    private TimeFormatter() {
    }

    /** Wall-clock time in milliseconds since the epoch. */
    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentMillis() { return now(); }

    /** Wall-clock time in microseconds since the epoch. */
    public static long currentMicros() {
        Instant now = Instant.now();
        return now.getEpochSecond() * 1000000L + now.getNano() / 1000;
    }

    /** Wall-clock time in seconds since the epoch. */
    public static double getTime() {
        return now() / 1000.0;
    }

    /** Milliseconds passed since the reading start of now(). */
    public static long elapsed(long start) {
        return now() - start;
    }

    public static long elapsedSince(long start) { return elapsed(start); }

    public static long millisSince(long start) { return elapsed(start); }

    /** Seconds passed since the process started. */
    public static double getElapsedSeconds() {
        return (now() - START_MILLIS) / 1000.0;
    }

    public static double elapsedSeconds() { return getElapsedSeconds(); }

    /** The time passed since the reading start of now(), as clock text h:mm:ss. */
    public static String format(long start) {
        long seconds = Math.max(0, elapsed(start)) / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** The current date and time, to the millisecond, for log lines. */
    public static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

}
