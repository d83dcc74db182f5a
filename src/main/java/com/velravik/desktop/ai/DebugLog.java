/*
 * Sends the shared Logger's output to one file the first time init runs. The synchronized flag
 * makes later or concurrent calls do nothing, so the output file is switched only once.
 */
package com.velravik.desktop.ai;

import com.velravik.desktop.util.Logger;

/**
 * The bots' debug log: once started, everything the engine writes through the Logger (each
 * search, its values and the chosen action) goes to the file bot-debug.log in the working folder.
 */
public class DebugLog {

    public static final String FILE_NAME = "bot-debug.log";

    private static boolean started;

    public static synchronized void init() {
        // The flag is set before the output is switched, so a second call can never switch it
        // again.
        if (!started) {
            started = true;
            Logger.getInstance().setOutputFile(FILE_NAME);
        }
    }
}
