package com.velravik.desktop.diagnostics;

import com.velravik.desktop.app.Messages;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

/**
 * Writes a diagnostics log so application hangs and crashes can be diagnosed from a user's log
 * file. While running it records the recent input events (mouse presses, releases and clicks with
 * the component they landed on, window open/close/activate) and, whenever it can see a problem,
 * appends a report: the last input events, the live UI state as reported by the interface, and,
 * depending on the trigger, a full thread dump including lock ownership.
 *
 * The report is triggered by:
 * - a watchdog thread: the Swing event-dispatch thread not answering for more than a few seconds;
 * - uncaught exceptions on any thread, recorded together with the recent inputs;
 * - the user pressing Ctrl+Shift+F12 to force a snapshot when the interface goes visibly wrong;
 * - {@link #report} when the interface itself notices an inconsistency.
 *
 * The log is written to {@code diagnostics.log} in the application's data directory; the previous
 * session's log is kept as {@code diagnostics.prev.log}. Logging can be disabled with the system
 * property {@code velravik.diagnostics=off}.
 */
public final class Diagnostics {
    /**
     * DateTimeFormatter is immutable, so this one instance can be shared by the event-dispatch
     * thread, the watchdog and any thread that reports.
     */
    private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /** How many milliseconds the event-dispatch thread may stay unresponsive before a report is written. */
    private static final long hangThresholdMillis = 5000;

    /** The most recent mouse and window events kept for reports. */
    private static final int maxRecentInputs = 60;

    private static boolean started;
    private static PrintWriter logWriter;

    /**
     * Guarded by its own monitor, not the class lock, so the event listener never waits for a log
     * write in progress.
     */
    private static final Deque<String> recentInput = new ArrayDeque<>();
    /**
     * Guarded by the class lock, through the synchronized methods and the copy taken in stateDump.
     */
    private static final List<Supplier<String>> stateProviders = new ArrayList<>();

    /** When the event-dispatch thread last handled one of the watchdog's beats. */
    private static volatile long lastEdtBeat = System.nanoTime();

    private Diagnostics() {
    }

    /**
     * Starts recording; does nothing if already started or disabled by the system property.
     */
    public static synchronized void start() {
        // Any value other than "off" (in any letter case), or no property at all, starts
        // recording. A second call returns here, so the listeners and the watchdog are installed
        // only once.
        if (started || "off".equalsIgnoreCase(System.getProperty("velravik.diagnostics"))) {
            return;
        }
        started = true;
        // The first write opens the log file, so the previous session's log is rotated at this
        // point.
        write("session start, java " + System.getProperty("java.version") + ", os " + System.getProperty("os.name")
                + " " + System.getProperty("os.version"));
        installUncaughtHandler();
        installAwtEventListener();
        installKeyListener();
        startEdtWatchdog();
    }

    /**
     * Adds a supplier of a short description of some part of the interface's live state, included
     * in every report.
     */
    public static synchronized void addStateProvider(Supplier<String> provider) {
        stateProviders.add(provider);
    }

    /**
     * Records a report about a problem the interface itself noticed.
     */
    public static void report(String summary) {
        if (!started) {
            return;
        }
        write("REPORT: " + summary + "\n" + recentInputDump() + stateDump());
    }

    /** Records every uncaught exception together with the recent inputs, then passes it on to the previous handler. */
    private static void installUncaughtHandler() {
        // Captured before it is replaced, so every uncaught exception still reaches the earlier
        // handler. Threads with their own handler never come here.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
            StringWriter trace = new StringWriter();
            exception.printStackTrace(new PrintWriter(trace));
            // Logged before it is passed on, so the entry is on disk even if the previous handler
            // ends the process.
            write("UNCAUGHT on thread \"" + thread.getName() + "\": " + trace
                    + recentInputDump());
            if (previous != null) {
                previous.uncaughtException(thread, exception);
            } else {
                // With no earlier handler, this prints in the JVM's default form so the exception
                // stays visible on the console.
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                exception.printStackTrace();
            }
        });
    }

    /** Remembers mouse and window events so a report can show what the user was doing. */
    private static void installAwtEventListener() {
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            String description = null;
            if (event instanceof MouseEvent mouse) {
                int id = mouse.getID();
                // Entered and exited events also arrive under MOUSE_EVENT_MASK and are dropped
                // here. Motion events are not in the mask at all.
                if (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED
                        || id == MouseEvent.MOUSE_CLICKED) {
                    // The labels have equal width so the logged columns line up. The mods value is
                    // the getModifiersEx bit mask in hex.
                    description = (id == MouseEvent.MOUSE_PRESSED ? "press  "
                            : id == MouseEvent.MOUSE_RELEASED ? "release" : "click  ")
                            + " b" + mouse.getButton() + " x" + mouse.getClickCount()
                            + " mods=0x" + Integer.toHexString(mouse.getModifiersEx())
                            + " at " + mouse.getX() + "," + mouse.getY()
                            + " on " + describeComponent(mouse.getComponent())
                            + (mouse.isConsumed() ? " (consumed)" : "");
                }
            } else if (event instanceof WindowEvent window) {
                int id = window.getID();
                if (id == WindowEvent.WINDOW_OPENED || id == WindowEvent.WINDOW_CLOSED
                        || id == WindowEvent.WINDOW_ACTIVATED) {
                    description = (id == WindowEvent.WINDOW_OPENED ? "window opened   "
                            : id == WindowEvent.WINDOW_CLOSED ? "window closed   " : "window activated")
                            + " " + describeWindow(window.getWindow());
                }
            }
            if (description != null) {
                synchronized (recentInput) {
                    recentInput.addLast(LocalDateTime.now().format(timestampFormat) + "  " + description);
                    // At most maxRecentInputs lines are kept; the 61st event drops the oldest.
                    while (recentInput.size() > maxRecentInputs) {
                        recentInput.removeFirst();
                    }
                }
            }
        }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
    }

    /** Ctrl+Shift+F12 forces a snapshot; the key event is not dispatched any further. */
    private static void installKeyListener() {
        // The dispatcher runs on the event-dispatch thread, so the snapshot, including the state
        // providers, is taken there and the interface pauses until it is written.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(event -> {
            if (event.getID() == KeyEvent.KEY_PRESSED
                    && event.getKeyCode() == KeyEvent.VK_F12
                    && event.isControlDown() && event.isShiftDown()) {
                write("MANUAL SNAPSHOT (Ctrl+Shift+F12)\n" + recentInputDump() + stateDump() + threadDump());
                Toolkit.getDefaultToolkit().beep();
                // Returning true consumes the key, so no component sees Ctrl+Shift+F12.
                return true;
            }
            return false;
        });
    }

    /**
     * Posts a beat to the event-dispatch thread every second; if a beat has not been handled after
     * {@link #hangThresholdMillis}, a report with a thread dump is written while the display is
     * still frozen, and another note is written when the hang ends.
     */
    private static void startEdtWatchdog() {
        Thread watchdog = new Thread(() -> {
            boolean hanging = false;
            long hangSince = 0;
            while (true) {
                try {
                    // During a hang these beats pile up in the queue. They all run once the thread
                    // is free, which moves lastEdtBeat to the present.
                    EventQueue.invokeLater(() -> lastEdtBeat = System.nanoTime());
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    return;
                }
                // nanoTime is monotonic, so wall-clock changes cannot fake or hide a hang.
                // lastEdtBeat starts at class load, so the first check counts from then.
                long idleMillis = (System.nanoTime() - lastEdtBeat) / 1_000_000;
                if (!hanging && idleMillis >= hangThresholdMillis) {
                    hanging = true;
                    // This is the last handled beat, so the recovery duration covers the whole
                    // hang. Example: stuck at 10 s, reported at about 15 s, recovered at 22 s
                    // gives about 12000 ms.
                    hangSince = lastEdtBeat;
                    write("EDT NOT RESPONDING for " + idleMillis + " ms\n"
                            + recentInputDump() + threadDump());
                } else if (hanging && idleMillis < 1500) {
                    // The 1500 ms bar sits well below the 5000 ms threshold, so a slowly
                    // recovering thread does not flip state on every beat.
                    hanging = false;
                    write("EDT responsive again after " + (System.nanoTime() - hangSince) / 1_000_000 + " ms");
                }
            }
        }, "ui-watchdog");
        // A daemon thread never keeps the JVM alive after the interface exits.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private static String recentInputDump() {
        StringBuilder result = new StringBuilder("  recent input (oldest first):\n");
        synchronized (recentInput) {
            for (String line : recentInput) {
                result.append("    ").append(line).append('\n');
            }
        }
        return result.toString();
    }

    private static String stateDump() {
        StringBuilder result = new StringBuilder();
        List<Supplier<String>> providers;
        // The list is copied under the lock and the providers are called outside it, so an
        // addStateProvider call during a dump cannot disturb the iteration.
        synchronized (Diagnostics.class) {
            providers = new ArrayList<>(stateProviders);
        }
        for (Supplier<String> provider : providers) {
            try {
                result.append("  state: ").append(provider.get()).append('\n');
            } catch (RuntimeException exception) {
                // A failing provider is recorded inline and the report still goes out. Errors are
                // not caught.
                result.append("  state: <").append(exception).append(">\n");
            }
        }
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        result.append("  active window: ").append(describeWindow(active)).append('\n');
        // getWindows also returns hidden and disposed windows, so only showing ones are listed.
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                result.append("  showing: ").append(describeWindow(window))
                        .append(window.isEnabled() ? "" : " (disabled)").append('\n');
            }
        }
        return result.toString();
    }

    private static String threadDump() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        StringBuilder result = new StringBuilder("  thread dump:\n");
        // This is null, not an empty array, when no threads are deadlocked.
        long[] deadlocked = threads.findDeadlockedThreads();
        if (deadlocked != null) {
            result.append("  *** DEADLOCK between ").append(deadlocked.length).append(" threads ***\n");
        }
        // The frames are formatted here because ThreadInfo.toString prints only the first few.
        // Each locked monitor is listed under the frame that took it.
        for (ThreadInfo info : threads.dumpAllThreads(true, true)) {
            result.append("  \"").append(info.getThreadName()).append("\" ").append(info.getThreadState());
            if (info.getLockName() != null) {
                result.append(" waiting for ").append(info.getLockName());
            }
            if (info.getLockOwnerName() != null) {
                result.append(" held by \"").append(info.getLockOwnerName()).append('"');
            }
            result.append('\n');
            StackTraceElement[] stack = info.getStackTrace();
            MonitorInfo[] monitors = info.getLockedMonitors();
            for (int depth = 0; depth < stack.length; depth++) {
                result.append("      at ").append(stack[depth]).append('\n');
                for (MonitorInfo monitor : monitors) {
                    if (monitor.getLockedStackDepth() == depth) {
                        result.append("        - locked ").append(monitor).append('\n');
                    }
                }
            }
            for (LockInfo ownable : info.getLockedSynchronizers()) {
                result.append("      - holds ").append(ownable).append('\n');
            }
        }
        return result.toString();
    }

    private static String describeComponent(Component component) {
        if (component == null) {
            return "null";
        }
        String name = component.getClass().getName();
        // Nested and anonymous classes keep their "$" part, for example "Outer$1".
        name = name.substring(name.lastIndexOf('.') + 1);
        return name + (component.isShowing() ? "" : " (not showing)")
                + (component.isEnabled() ? "" : " (disabled)");
    }

    private static String describeWindow(Window window) {
        if (window == null) {
            return "none";
        }
        String title = window instanceof Frame ? ((Frame) window).getTitle()
                : window instanceof Dialog ? ((Dialog) window).getTitle() : "";
        boolean modal = window instanceof Dialog && ((Dialog) window).isModal();
        return describeComponent(window) + " \"" + title + "\"" + (modal ? " modal" : "");
    }

    /**
     * Synchronized so that lines from different threads never interleave.
     */
    private static synchronized void write(String message) {
        // The file is opened lazily. If opening fails, the message is dropped and the next write
        // tries again.
        if (logWriter == null) {
            logWriter = openLogFile();
        }
        String line = LocalDateTime.now().format(timestampFormat)
                + " [" + Thread.currentThread().getName() + "] " + message;
        if (logWriter != null) {
            logWriter.println(line);
            // Flushed after every line, so the log is complete even if the process is killed.
            logWriter.flush();
        }
    }

    private static PrintWriter openLogFile() {
        try {
            File directory = new File(Messages.dataDirectory());
            directory.mkdirs();
            File current = new File(directory, "diagnostics.log");
            File previous = new File(directory, "diagnostics.prev.log");
            // Only one earlier session is kept: the older copy is deleted, then the current log
            // becomes the previous one.
            if (current.exists()) {
                previous.delete();
                current.renameTo(previous);
            }
            return new PrintWriter(new OutputStreamWriter(new FileOutputStream(current), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }
}
