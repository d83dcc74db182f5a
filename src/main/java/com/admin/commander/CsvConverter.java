/*
 * Reads a text file picked in a file dialog, groups its lines into records and writes the records
 * with a positive amount as CSV to out.csv beside the input. convert passes each line after the
 * first to processLine, whose fields keep a partly read record between calls. Every third line
 * finishes one record and also starts the next. Finished records collect in the static records
 * list. Once reading ends, matchNames picks one of each record's two names by how often it occurs
 * across all records, then writes the lines in the order the records were read.
 */
package com.admin.commander;

import com.velravik.desktop.app.Launcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFileChooser;

public class CsvConverter {
    
    /**
     * Fields of the record being read. firstName, secondName and prefix fill in that order, then
     * all five are reset.
     */
    String header = null;
    String key = null;
    String firstName = null;
    String secondName = null;
    String prefix = null;
    BufferedReader br;
    BufferedWriter bw;
    
    /**
     * Static, so it is shared by every instance and keeps growing across convert calls.
     */
    static List records = new ArrayList();
    
    public static void main(String[] args) {
        Launcher.applyLookAndFeel();
        CsvConverter conv = new CsvConverter();
        
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            String outName = file.getParent() + "/out.csv";
            try {
                conv.convert(file.toString(), outName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    void convert(String name, String outName) throws IOException {
        br = new BufferedReader(new FileReader(name));
        String line = br.readLine();
        setHeader(line);
        while (line != null) {
            line = br.readLine();
            if (line == null)
                break;
            try {
                processLine(line);
            } catch (Exception e) {
                // Setting line to null ends the while loop, so the first line that throws stops
                // the reading, while the records added before it stay.
                line = null;
            }
        }
        
        br.close();
        
        bw = new BufferedWriter(new FileWriter(outName));
        matchNames();
        bw.close();
    }

    void setHeader(String line) {
        header = line;
    }
    
    /**
     * Example: after a header, the lines "k1", "12.5" and "3 7 X5abc" give the prefix "3 7" and
     * add a record. The text after the second space, "X5abc", becomes the next record's header
     * "5abc" and key "abc".
     */
    void processLine(String line) {
        if (header != null && firstName == null) {
            firstName = line;
        } else if (firstName != null && secondName == null) {
            secondName = line;
        } else if (secondName != null && prefix == null) {
            // Index of the second space. With fewer than two spaces it is -1, substring throws,
            // and convert stops reading.
            int idx = line.indexOf(' ', line.indexOf(' ')+1);
            prefix = line.substring(0, idx);
            Record.addRecord(header, key, firstName, secondName, prefix);
            header = null;
            key = null;
            firstName = null;
            secondName = null;
            prefix = null;
            parseRecordKey(line.substring(idx+1));
        }
    }

    /**
     * The first character is dropped. The key is set only when the second character is a digit, so
     * the first record's key is always null.
     */
    void parseRecordKey(String line) {
        header = line.substring(1);
        if (Character.isDigit(line.charAt(1))) {
            key = line.substring(2);
        }
    }
    
    /**
     * Counts are taken for all records before any record is written.
     */
    void matchNames() throws IOException {
        for (Iterator iter = records.iterator(); iter.hasNext();) {
            Record outer = (Record) iter.next();
            outer.countMatches();
        }
        for (Iterator iter = records.iterator(); iter.hasNext();) {
            Record outer = (Record) iter.next();
            if (outer.amount > 0)
                outer.writeTo(bw);
        }
    }
    
    private static class Record {
        
        int matchCountA = 0, matchCountB = 0;
        String nameA, nameB, matchedName, key;
        double amount;
        int tableA, tableB;
        
        /**
         * Note the shift: the header becomes nameA, the key becomes nameB, the first line becomes
         * key, and the second line is parsed as the amount. A line that is not a number throws
         * here.
         */
        static void addRecord(String header, String key, String a,
                String b, String prefix) {
            Record rec = new Record();
            rec.nameA = header;
            rec.nameB = key;
            rec.key = a;
            rec.amount = Double.parseDouble(b);
            String[] parts = prefix.split(" ");
            rec.tableA = Integer.parseInt(parts[0]);
            rec.tableB = Integer.parseInt(parts[1]);
            records.add(rec);
        }
        
        /**
         * Each name is counted against both names of every record, the record itself included, so
         * a non-null name counts at least 1.
         */
        void countMatches() {
            for (Iterator iter = records.iterator(); iter.hasNext();) {
                Record inner = (Record) iter.next();
                if (nameA != null) {
                    if (nameA.equals(inner.nameA))
                        matchCountA++;
                    if (nameA.equals(inner.nameB))
                        matchCountA++;
                }

                if (nameB != null) {
                    if (nameB.equals(inner.nameA))
                        matchCountB++;
                    if (nameB.equals(inner.nameB))
                        matchCountB++;
                }
            }
            // With equal counts, matchedName stays null.
            if (matchCountA > matchCountB)
                matchedName = nameA;
            if (matchCountB > matchCountA)
                matchedName = nameB;
            if (amount > 0) {
                // Example: counts 4 and 2 pick nameA, but both are above 1 and differ by 2, so the
                // pair is also printed to standard error for review.
                if (matchedName == null)
                    System.err.println("names: " + nameA + "(" + 
                            matchCountA + ") vs " + nameB +
                            "(" + matchCountB +") w key: " + key);
                else if (matchCountA > 1 && 
                        matchCountB > 1 &&
                        Math.abs(matchCountA - matchCountB) <= 2)
                    System.err.println("names: " + nameA + "(" + 
                            matchCountA + ") vs " + nameB +
                            "(" + matchCountB +") w key: " + key);
            }
        }
        
        void mergeAmounts() {
            for (Iterator iter = records.iterator(); iter.hasNext();) {
                Record inner = (Record) iter.next();
                if (matchedName != null &&
                        matchedName.equals(inner.matchedName) &&
                        tableA == inner.tableA) {
                    amount += inner.amount;
                    inner.matchedName = null;
                }
            }
        }
        
        void writeTo(BufferedWriter bw) throws IOException {
            bw.write(tableA + "," + matchedName + "," + key + "," + 
                    formatAmount(amount));
            bw.newLine();
        }
        
        String formatAmount(double amt) {
            // Rounds to cents. For example, 3.07 becomes 307, which is written as "3" + "." + "0"
            // + "7", giving 3.07.
            long value = Math.round(amt * 100);
            long decimal = (value % 100);
            return (value / 100) + "." + (decimal < 10 ? "0" : "") + decimal;
        }
    }
}
