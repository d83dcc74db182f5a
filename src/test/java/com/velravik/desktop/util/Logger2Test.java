/*
 * Points Logger2's static log folder at a temporary directory, writes an info, a warning and an
 * error with an exception, and reads the dated log file back through LogLine. Logger.appendLine
 * writes a side file into the same folder. The folder and level are global static state, so the
 * test sets them back in finally for other tests in the same run.
 */
package com.velravik.desktop.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.b.a.logparse.LogLine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server logging as the lobby sets it up: one log folder per start, a dated log file in it. */
class Logger2Test {

    @TempDir
    Path logs;

    @Test
    void serverLogsGoToTheDatedFileOfItsLogFolder() throws Exception {
        String oldDir = Logger2.getLogDir();
        try {
            // The calls of LobbyServer.main and LobbyServer.logPending, under a temporary folder.
            Logger2.setLevel(1);
            // The folder name takes getLogParts()[1], so each start gets its own lobby folder; the
            // check below requires its parent to be the temporary directory.
            Logger2.setLogDir(logs + "/lobby-" + Logger2.getLogParts()[1] + "/");
            Logger2.logInfo("Card Room Lobby Starting");
            Logger2.warn("no tables");
            Logger2.error("Error Creating Room", new IllegalStateException("port taken"));
            // appendLine writes the text as given, with no line prefix, as the final check shows.
            Logger.appendLine("pending 1\n", Logger2.getLogDir() + "/pending.log");

            File dir = new File(Logger2.getLogDir());
            assertEquals(logs.toFile(), dir.getParentFile());
            // The log viewer reads the lines back: info, warning, error, then the stack trace.
            List<String> log = Files.readAllLines(new File(dir, "log-" + Logger2.getTimestampParts()[0] + ".log").toPath());
            assertTrue(LogLine.parse(log.get(0)).toString().startsWith("2|500|"), log.get(0));
            // matches finds the lowercase phrase in the mixed-case message, so the match ignores
            // case.
            assertTrue(LogLine.parse(log.get(0)).matches("card room lobby"));
            assertTrue(LogLine.parse(log.get(1)).toString().startsWith("4|499|"), log.get(1));
            assertTrue(LogLine.parse(log.get(2)).toString().startsWith("3|501|"), log.get(2));
            assertTrue(LogLine.parse(log.get(3)).toString().startsWith("5|498|"), log.get(3));
            // The fourth line holds the exception's class and message, which is what the trace is
            // checked by.
            assertTrue(LogLine.parse(log.get(3)).matches("illegalstateexception: port taken"), log.get(3));
            assertEquals("pending 1\n", Files.readString(new File(dir, "pending.log").toPath()));
        } finally {
            // Sets the folder back to its old value and the level to 3.
            Logger2.setLogDir(oldDir);
            Logger2.setLevel(3);
        }
    }

}
