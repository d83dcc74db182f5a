/*
 * Runs each log tool's main in its own JVM inside a temporary folder and asserts on what it
 * prints; a chat log is also parsed here line by line with LogLine. Resources are copied to the
 * relative path each tool opens. run starts the tool with the test's class path and the folder as
 * working directory, then returns standard output and standard error.
 */
package com.b.a.logparse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The log tools as the README starts them: each main runs in a folder holding the log it reads,
 * made in the format its writer writes (test resources under logparse/).
 */
class LogToolsTest {

    /**
     * JUnit gives each test a fresh folder, so files from one tool run never reach another.
     */
    @TempDir
    Path dir;

    @Test
    void pgxCheckerPairsTheLobbysChipLines() throws Exception {
        copy("pgx.log", "server/pgx.log");
        String out = run("com.b.a.logparse.PgxLogChecker")[0];
        // b2 withdraws at two tables in a row; d4 deposits with nothing withdrawn. The login,
        // dbsave and err lines are not entries.
        assertTrue(out.contains("ERRORS FOR: b2"), out);
        assertTrue(out.contains("Consecutive withdrawals: withdraw(b2,Table 7,100.0) withdraw(b2,Table 9,50.0)"), out);
        assertTrue(out.contains("Deposit with no withdrawal: deposit(d4,Table 3,10.0)"), out);
        assertFalse(out.contains("ERRORS FOR: a1"), out);
        // endsWith also pins that nothing is printed after the summary line.
        assertTrue(out.endsWith("2 bad, 4 good\ndone\n"), out);
    }

    @Test
    void pgxCheckerStopsAtALineItCannotSplit() throws Exception {
        Files.createDirectories(dir.resolve("server"));
        // The first line is a well-formed withdrawal; the second is not, and the expected output
        // holds only the header and done, with the exception text on standard error.
        Files.writeString(dir.resolve("server/pgx.log"), "withdrawChips(a1@Ruby:$5:$10)\nbonus(e5 50)\n");
        String[] out = run("com.b.a.logparse.PgxLogChecker");
        assertEquals("checking PGX log\ndone\n", out[0]);
        assertTrue(out[1].contains("StringIndexOutOfBoundsException"), out[1]);
    }

    @Test
    void sqlAnalyzerCountsTheStatementsOfTheLog() throws Exception {
        copy("sql.log", "sql.log");
        // The analyzer prints its counts to standard error, so element 1 is used.
        String err = run("app.sql.SqlLogAnalyzer")[1];
        // The one-line INSERT does not swallow the SELECT after it. A duplicate is a select of
        // the same tables and WHERE less than 10 s after the previous one (the first one counts
        // too). An unknown operation and a line without a time are errors.
        assertTrue(err.contains("   select = 4\n   update = 1\n   insert = 1\n insertrs = 1\n"
                + "   delete = 1\n    TOTAL = 9\n    uniqs = 2\n    dupes = 2\n     errs = 2\n"), err);
        // Each line of out.txt is a select key followed by its count; the counts 3 and 1 add up to
        // the four selects above.
        List<String> keys = Files.readAllLines(dir.resolve("out.txt"));
        assertTrue(keys.contains("S:USERS::UPPER(PAOUSER) LIKE 'BOB%'  ORDER BY PAOUSER:3"), keys.toString());
        assertTrue(keys.contains("S:AKEYS::UPPER(AKEY) = 'ABCD-1234':1"), keys.toString());
    }

    @Test
    void logLinesNameTheirRoomAndKind() throws Exception {
        List<LogLine> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(resource("comm.log"), StandardCharsets.UTF_8))) {
            for (String s = r.readLine(); s != null; s = r.readLine()) {
                LogLine l = LogLine.parse(s);
                if (l == null) {
                    // only the stack-trace line, which has no thread in brackets, is dropped
                    assertTrue(s.startsWith("\tat "), s);
                } else {
                    lines.add(l);
                }
            }
        }
        // Eight lines remain, indexed below in file order, with the stack-trace line already
        // dropped.
        assertEquals(8, lines.size());
        // The room login names channel 3 for every line on it, sent or received.
        assertEquals("Table 1", lines.get(1).getRoomName());
        assertEquals("Table 1", lines.get(2).getRoomName());
        assertTrue(lines.get(2).isMessage());
        assertEquals("<Lobby>", lines.get(3).getRoomName());
        assertEquals("<chat f=\"bob\" m=\"hi\"/>", lines.get(3).message);
        assertEquals(LogLine.chatColor, lines.get(7).getColor());
        assertTrue(lines.get(7).isRoom());
        // Lines that are on no channel are named by their level or marked as a stack trace instead
        // of a room.
        assertEquals(">>> INFO", lines.get(0).getRoomName());
        assertEquals(">>> ERR", lines.get(4).getRoomName());
        assertEquals(">>> DEBUG", lines.get(5).getRoomName());
        assertEquals("!! STACK TRACE !!", lines.get(6).getRoomName());
        assertTrue(lines.get(7).matches("gg"));
        // A time without a bracketed thread is not enough for parse.
        assertNull(LogLine.parse("12:00:01 INFO lobby started"));
    }

    @Test
    void aLineWithAnUnknownTagIsSkipped() {
        // The bracketed thread is present, so only the unrecognised level makes parse return null.
        assertNull(LogLine.parse("4000 [main] WARN disk low"));
    }

    private InputStream resource(String name) {
        // getResourceAsStream returns null for a missing name.
        return getClass().getResourceAsStream("/logparse/" + name);
    }

    private void copy(String resource, String to) throws Exception {
        Path target = dir.resolve(to);
        // Creates server/ for the pgx log; Files.copy without options fails if the target already
        // exists.
        Files.createDirectories(target.getParent());
        try (InputStream in = resource(resource)) {
            Files.copy(in, target);
        }
    }

    /** Runs a main in the folder; gives its standard output and standard error. */
    private String[] run(String mainClass) throws Exception {
        // Uses the java binary of the JVM running the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File err = dir.resolve("stderr.txt").toFile();
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass)
                .directory(dir.toFile()).redirectError(err).start();
        // Standard output is drained before waitFor, so a tool that fills the pipe cannot stall;
        // standard error goes to a file and needs no draining.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return new String[] { out, Files.readString(err.toPath()) };
    }
}
