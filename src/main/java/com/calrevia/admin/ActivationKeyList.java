/*
 * Holds a list of activation-key strings, converts it between a plain text file and a
 * DES-encrypted file, and checks submitted keys against a shared instance loaded on first use.
 * Loading wraps a file stream in a decrypting or plain reader and hands it to readKeys, which
 * normalizes each line and appends it to the list. Saving goes the other way through writeKeys,
 * one key per line. The static check and the database export call loadDefaultKeys whenever no
 * shared instance exists yet. main first rebuilds the encrypted server file from the plain one,
 * then runs a table-driven self test against it.
 */
package com.calrevia.admin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import app.sql.InsertQuery;
import com.velravik.desktop.util.ErrorReportFrame;
import com.velravik.desktop.util.Logger2;

/**
 * Java object for managing a list of Activation Keys.
 * Supports encrypting a list of keys to a file using a symmetric cipher.
 *
 * The server loads the default set of active keys from server/kList.eak.
 */
public class ActivationKeyList {
    private static final String listName = "kList";
    private static final String encryptedExtension = ".eak";
    private static final String plainExtension = ".txt";
    /**
     * One fixed DES key is used by both createEncryptCipher and createDecryptCipher, so a file
     * written by saveEncrypted can be read back only by a cipher built from this same key.
     */
    private static final SecretKeySpec cipherKey = new SecretKeySpec("CHANGEME".getBytes(), "DES");
    /**
     * Holds normalized keys in file order. It stays null until readKeys sees at least one line,
     * and both save methods return without writing while it is null.
     */
    private List keys = null; // list of all the keys

    // normal singleton: lazy loaded
    private static ActivationKeyList instance = null;

    /**
     * These are the two accepted lengths after normalization. For example, the dashed key
     * "9ae0-c18d-c912-262a-b1c4-5b24" has 29 characters, and removing its five dashes leaves the
     * 24 that longKeyLength requires.
     */
    private static int keyLength = 16;
    private static int longKeyLength = 24;

    /**
     * normal singleton pattern for lazily loading the default keys from a
     * file into memory to check.
     */
    public static void loadDefaultKeys() {
        // Replaces any existing shared instance. If the file is missing or cannot be read,
        // loadEncrypted reports it and leaves keys null, and isValidKey then rejects every key.
        instance = new ActivationKeyList();
        instance.loadEncrypted("server/kList.eak", false);
    }

    /**
     * insert the list of available keys into the SQL database
     * @param conn to the SQL database
     * @throws SQLException
     */
    public static void saveKeysToDatabase(Connection conn) throws SQLException {
        if (instance == null) loadDefaultKeys();
        for (Iterator i = instance.keys.iterator(); i.hasNext(); ) {
            String akey = (String) i.next();
            // Each key gets its own insert into akeys. An insert that throws is logged and the
            // loop goes on, so one failing row does not stop the others.
            InsertQuery insert = new InsertQuery("akeys");
            insert.getValues().addCondition("akey", akey);
            try {
                insert.execute(conn);
            } catch (SQLException e) {
                Logger2.logException(e);
            }
        }
    }

    /**
     * Returns true only when the normalized key is 16 or 24 characters long and equals a stored
     * key. For type 50, a key also passes when it is the start of a stored 24-character key. If no
     * key list is loaded, the result is false.
     */
    public static boolean isValidKey(String key, int type) {
        boolean result = false;
        if (instance == null) loadDefaultKeys();
        if (instance.keys != null) {
            // Normalizing first makes "--0c70-afd6---33ad-e4fb" and "0c70afd633ade4fb" compare as
            // the same 16-character key.
            key = normalizeKey(key);
            if (key == null) {
                return false;
            }
            boolean keyLenOK = false;
            if (key.length() == keyLength) keyLenOK = true;
            if (key.length() == longKeyLength) keyLenOK = true;
            if (!keyLenOK) {
                return false;
            }
            for (Iterator i = instance.keys.iterator(); i.hasNext(); ) {
                String s = (String) i.next();
                if (s == null) continue;
                if (s.equals(key)) {
                    result = true;
                    break;
                }
                // for type 50 a key may also match the start of a long key
                if (type == 50) {
                    // Only stored long keys are prefix-checked. For example, a 16-character input
                    // with type 50 passes if some stored 24-character key begins with those 16
                    // characters.
                    if (s.length() == longKeyLength) {
                        if (s.startsWith(key)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Writes one key per line through a DES CipherOutputStream. Closing the outer writer is what
     * makes the stream finish the cipher and write the last padded block, so the close call must
     * stay. IO failures are passed to ErrorReportFrame and do not reach the caller.
     */
    public void saveEncrypted(String name) {
        if (keys == null) {
            assert false : "null keys";
            return;
        }
        try {
            BufferedWriter out = new BufferedWriter(
                    new OutputStreamWriter(
                            new CipherOutputStream(
                                    new BufferedOutputStream(
                                            new FileOutputStream(name)),
                                    createEncryptCipher())));
            writeKeys(out);

            out.close();
        } catch (java.io.IOException e) {
            ErrorReportFrame.reportError(e);
            assert false;
        }
    }

    /**
     * Uses the same line format as saveEncrypted but without encryption, so a file written here
     * can be passed to encryptFile to rebuild the .eak file.
     */
    public void savePlain(String name) {
        if (keys == null) {
            assert false : "null keys";
            return;
        }
        try {
            BufferedWriter out = new BufferedWriter(
                                        new FileWriter(name));
            writeKeys(out);

            out.close();
        } catch (IOException e) {
            ErrorReportFrame.reportError(e);
            assert false;
        }
    }

    /**
     * Uses newLine, so the line separator is the platform's. readKeys reads the lines back with
     * readLine, which accepts any standard separator.
     */
    private void writeKeys(BufferedWriter out) throws IOException {
        if (keys == null) return;
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            out.write(key);
            out.newLine();
        }
    }

    /**
     * Appends the decrypted keys to any keys already in the list rather than replacing them, then
     * prints the time taken and the resulting count. Any exception is reported and leaves in place
     * whatever was read before it, whereas loadPlain catches only IOException.
     */
    public void loadEncrypted(String name, boolean verify) {
        long start = System.currentTimeMillis();
        System.out.println("LOADING encrypted key file");
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                            new CipherInputStream(
                                    new BufferedInputStream(
                                            new FileInputStream(name)),
                                    createDecryptCipher())));

            readKeys(in, verify);

            in.close();
        } catch (Exception e) {
            ErrorReportFrame.reportError(e);
            assert false;
        }
        System.out.println("TIME = " + (double) (System.currentTimeMillis() - start) / 1000.0d + " sec");
        if (keys != null) System.out.println("NUM KEYS = " + keys.size());
    }

    /**
     * Works like loadEncrypted but reads the file through a plain FileReader.
     */
    public void loadPlain(String name, boolean verify) {
        long start = System.currentTimeMillis();
        System.out.println("LOADING unencrypted key file");
        try {
            BufferedReader in = new BufferedReader(
                                    new FileReader(name));

            readKeys(in, verify);

            in.close();
        } catch (IOException e) {
            ErrorReportFrame.reportError(e);
            assert false;
        }
        System.out.println("TIME = " + (double) (System.currentTimeMillis() - start) / 1000.0d + " sec");
        if (keys != null) System.out.println("NUM KEYS = " + keys.size());
    }

    /**
     * Creates the list only when a first line exists, so an empty file leaves keys null. With
     * verify set, a line whose normalized length is neither 16 nor 24 is printed to standard error
     * and dropped. Without verify, every line is kept, including blank lines, which become empty
     * strings.
     */
    private void readKeys(BufferedReader in, boolean verify) throws IOException {
        String line = in.readLine();
        if (line != null && keys == null) {
            keys = new ArrayList();
        }

        while (line != null) {
            String key = normalizeKey(line.trim());
            if (verify) {
                if (!isValidFormat(key)) {
                    System.err.println("Invalid Activation Key: [" + key + "]");
                } else {
                    keys.add(key);
                }
            } else {
                keys.add(key);
            }
            line = in.readLine();
        }
    }

    /**
     * Accepts a 24-character key through type 51 or a 16-character key through type 50. For
     * example, "540b9dd8eb378032301e09e8" (24) passes and "00" (2) fails.
     */
    private boolean isValidFormat(String key) {
        if (key == null) return false;
        return matchesLength(key, 51)
                || matchesLength(key, 50);

    }

    /**
     * Type 51 tests for the long length and type 50 for the short length; any other type gives
     * false.
     */
    private boolean matchesLength(String key, int type) {
        if (key == null) return false;
        if (type == 51) {
            if (key.length() == longKeyLength) return true;
        }
        if (type == 50) {
            if (key.length() == keyLength) return true;
        }
        return false;
    }

    /**
     * Lowercases using the default locale and removes every dash, so "F641-D7E4" becomes
     * "f641d7e4". A null key returns null.
     */
    public static String normalizeKey(String key) {
        if (key == null) return null;
        return key.toLowerCase().replaceAll("-", "");
    }

    /**
     * Runs isValidKey over three parallel arrays holding the input, its type and the expected
     * result, and prints PASSED or FAILED for each case. Cases such as "00" and "" fail on length
     * alone; the others depend on which keys the default encrypted file holds.
     */
    private static void runSelfTest() {
        String testKeys[] = new String[]{   "9ae0-c18d-c912-262a-b1c4-5b24",
                                            "9ae0-c18d-c912-262a-b1c4-5b22",
                                            "00",
                                            "0",
                                            "e",
                                            "",
                                            "-1",
                                            "540b-9dd8-eb37-8032-301e-09e9",
                                            "540b----------9dd8-eb37-8032-301e-09e9",
                                            "540b----------9dd8-eb37-8032-301e-09e8",
                                            "540b-9dd8-eb37-8032-301e-09e8",
                                            "540b9dd8eb378032301e09e8",
                                            "f641-d7e4-7c22-9a88-5068-1459",
                                            "f641d7e47c229a8850681459",
                                            "f641d7e47c229a88",
                                            "4f6d-b954-be1f-2ddd",
                                            "4f6d-b954-be1f-2ddd-e3df-e5dd",
                                            "0c70-afd6-33ad-e4fb",
                                            "0c70afd633ade4fb",
                                            "--0c70-afd6---33ad-e4fb",
                                            "0c70afd633ade3fb",
                                            "f8a2-cd76-8bea-1cf5-6384-0dde",
                                            "f8a2-cd76-8bea-1cf5"
                };
        int testKeyTypes[] = new int[]{ 51,
                                        51,
                                        51,
                                        51,
                                        51,
                                        51,
                                        51,
                                        51,
                                        51,
                                        51,
                                        51,
                                        51,
                                        51,
                                        51,
                                        51,
                                        50,
                                        50,
                                        51,
                                        50,
                                        50,
                                        50,
                                        50,
                                        51,
                                        50   };
        boolean testKeyValid[] = new boolean[]{ true,
                                                false,
                                                false,
                                                false,
                                                false,
                                                false,
                                                false,
                                                false,
                                                true,
                                                true,
                                                false,
                                                false,
                                                false,
                                                true,
                                                true,
                                                true,
                                                true,
                                                false,
                                                true,
                                                true,
                                                true,
                                                false,
                                                true,
                                                true
                };
        for (int i = 0; i < testKeys.length; i++) {
            if (isValidKey(testKeys[i],testKeyTypes[i])) {
                if (testKeyValid[i]) {
                    System.out.println("VALID - PASSED TEST");
                } else {
                    System.out.println("VALID - FAILED TEST");
                }
                // These asserts stop the run only when assertions are enabled; otherwise the
                // printed lines are the only result.
                assert testKeyValid[i];
            } else {
                assert !testKeyValid[i];
                if (!testKeyValid[i]) {
                    System.out.println("NOT VALID - PASSED TEST");
                } else {
                    System.out.println("NOT VALID - FAILED TEST");
                }
            }
        }
    }

    /**
     * Runs with verify on, so lines of the wrong length in the plain file are left out of the
     * encrypted file.
     */
    private static void convertKeyFile() {
        encryptFile("server/kList.txt",
                    "server/kList.eak",
                    true);
    }

    /**
     * runSelfTest reads the file that convertKeyFile has just written, because isValidKey loads
     * the default encrypted list on its first call.
     */
    public static void main(String args[]) {
        convertKeyFile();
        runSelfTest();
    }

    public static void encryptFile(String sourceFileName,
                                   String targetFileName,
                                   boolean verify) {
        // Uses a new instance, so the shared instance that isValidKey checks is not changed.
        ActivationKeyList akl = new ActivationKeyList();
        akl.loadPlain(sourceFileName, verify);
        akl.saveEncrypted(targetFileName);
    }

    public static void decryptFile(String sourceFileName,
                                   String targetFileName,
                                   boolean verify) {
        ActivationKeyList akl = new ActivationKeyList();
        akl.loadEncrypted(sourceFileName, verify);
        akl.savePlain(targetFileName);
    }

    /**
     * Builds a new cipher on each call using the provider's default mode and padding for "DES". On
     * failure it prints the stack trace and returns null.
     */
    private Cipher createEncryptCipher() {
        try {
            Cipher c = Cipher.getInstance("DES");
            c.init(Cipher.ENCRYPT_MODE, cipherKey);
            return c;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    private Cipher createDecryptCipher() {
        try {
            Cipher c = Cipher.getInstance("DES");
            c.init(Cipher.DECRYPT_MODE, cipherKey);
            return c;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
