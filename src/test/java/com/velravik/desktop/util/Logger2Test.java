package com.velravik.desktop.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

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
            Logger2.setLogDir(logs + "/lobby-" + Logger2.getLogParts()[1] + "/");
            Logger2.logInfo("Card Room Lobby Starting");
            Logger2.warn("no tables");
            Logger2.error("Error Creating Room", new IllegalStateException("port taken"));
            Logger.appendLine("pending 1\n", Logger2.getLogDir() + "/pending.log");

            File dir = new File(Logger2.getLogDir());
            assertEquals(logs.toFile(), dir.getParentFile());
            String log = Files.readString(new File(dir, "log-" + Logger2.getTimestampParts()[0] + ".log").toPath());
            assertTrue(log.contains(" INFO Card Room Lobby Starting\n"), log);
            assertTrue(log.contains(" WARN no tables\n"), log);
            assertTrue(log.contains(" ERROR Error Creating Room\njava.lang.IllegalStateException: port taken"), log);
            assertEquals("pending 1\n", Files.readString(new File(dir, "pending.log").toPath()));
        } finally {
            Logger2.setLogDir(oldDir);
            Logger2.setLevel(3);
        }
    }

}
