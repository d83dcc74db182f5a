/*
 * Reads sql.log as written by SqlLog and tallies the statements by the tag after each timestamp.
 * Each line is split into time, tag and SQL. SELECTs are also grouped by their table list and
 * WHERE text, with each group's timestamps kept in timingsByQuery. At the end countDuplicates
 * counts repeats of the same SELECT within ten seconds, and printSummary writes the totals to
 * standard error.
 */
package app.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An SqlLogAnalyzer gets its status by analyzing the sql.log file generated
 * by the SqlLog class.
 */
@SuppressWarnings("unchecked")
public class SqlLogAnalyzer {
    /**
     * Construct an SqlLogAnalyzer.
     */
    public SqlLogAnalyzer() {
    }

    /**
     * Main
     * 
     * @param args
     *            command line arguments.
     */
    public static void main(String args[]) {
        // s1 and s2 hold the previous and current raw lines, so the catch block can show where
        // reading stopped.
        String s1 = "";
        String s2 = "";
        try {
            java.io.PrintStream o = new java.io.PrintStream(new java.io.FileOutputStream("out.txt"));
            // Standard output is redirected to out.txt, so the per-query listing from
            // countDuplicates lands there while the summary goes to standard error.
            System.setOut(o);
            
            java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader("sql.log"));
            
            SqlLogAnalyzer s = new SqlLogAnalyzer();
            
            String line;
            while(true) {
                line = r.readLine();
                s1 = s2;
                s2 = line;
                
                if(line == null) {
                    break;
                }
                // an INSERT statement not yet closed by its ';' goes on on the next line
                if(line.indexOf("INSERT INTO") > 0 && !line.trim().endsWith(";")) {
                    line += r.readLine();
                }
                
                s.processLine(line);
            }
            
            s.printSummary();
        } catch (Exception e) {
            // Any exception ends the run here after printing the last two lines read, including
            // one thrown by processLine for a malformed line.
            System.err.println(s1);
            System.err.println(s2);
            e.printStackTrace();
        }
        
    }
    
    /**
     * These are tallies per tag. totalCount counts every line with a parsable timestamp;
     * errorCount counts lines without one or with an unknown tag.
     */
    int insertCount = 0;
    int insertRsCount = 0;
    int selectCount = 0;
    int updateCount = 0;
    int deleteCount = 0;
    int totalCount = 0;
    int errorCount = 0;
    int duplicateCount = 0;
    
    private void processLine(String s) {
        // A limit of 3 keeps the spaces inside the SQL: "1.5 SELECT: SELECT * FROM t" gives 1.5,
        // "SELECT:" and "SELECT * FROM t".
        String[] buf = s.split(" ", 3);
        double d;
        String op; 
        String query;
        
        try {
            d = Double.parseDouble(buf[0]);
        }
        catch(Exception x) {
            errorCount++;
            return;
        }
        op = buf[1];
        // A line with a timestamp but fewer than three parts throws here.
        query = buf[2];

        totalCount++;
        if (op.equals("SELECT:")) {
            recordSelect(query, d);
        }
        else if (op.equals("UPDATE:")) {
            recordUpdate(query, d);
        }
        else if (op.equals("INSERT:")) {
            insertCount++;
        }
        else if (op.equals("INSERT(rs):")) {
            insertRsCount++;
        }
        else if (op.equals("DELETE:")) {
            deleteCount++;
        }
        else {
            errorCount++;
        }
    }
    
    private void recordSelect(String query, double d) {
        selectCount++;
        
        // The query is upper-cased first, so keyword search and the key ignore case; the column
        // list is left out of the key.
        String[] buf = splitSql(query.toUpperCase(), "SELECT", "FROM", "WHERE");
        
        String key = "S:" + buf[1] + "::" + buf[2];
        recordTiming(key, d);
    }
    
    private void recordUpdate(String query, double d) {
        updateCount++;        
    }
    
    /**
     * Cuts the query at the first occurrence of each keyword, taking one separating character
     * after it. "SELECT * FROM T WHERE A = 1" yields "*", "T" and "A = 1", so recordSelect's key
     * is "S:T::A = 1". With no WHERE, the table part runs to the end and the third part is empty.
     */
    private String[] splitSql(String query, String start, String from, String where) {
        int iStart = query.indexOf(start);
        int iFrom = query.indexOf(from);
        int iWhere = query.indexOf(where);
        
        String s;
        String columns = query.substring(iStart + start.length() + 1, iFrom - 1).trim();
        s = query.substring(iFrom + from.length() + 1, 
                iWhere <= 0 ? query.length() : iWhere - 1).trim();
        
        String tables = s;
        
        String where2 = "";
        if(iWhere > 0) {
            String En = query.substring(iWhere + where.length() + 1).trim();
            where2 = En;
        }
        
        String[] ret = { columns, tables, where2 };
        return ret;
    }

    /**
     * Maps each SELECT key to the timestamps at which it was logged, in log order.
     */
    Map timingsByQuery = new HashMap();
    
    private void recordTiming(String query, double d) {
        List l = (List) timingsByQuery.get(query);
        if(l == null) {
            l = new ArrayList();
            timingsByQuery.put(query, l);
        }
        l.add(new Double(d));
    }
    
    private void printSummary() {
        // This must run first, because it fills duplicateCount, which is printed below.
        countDuplicates();
        
        System.err.println("   select = " + selectCount);
        System.err.println("   update = " + updateCount);
        System.err.println("   insert = " + insertCount);
        System.err.println(" insertrs = " + insertRsCount);
        System.err.println("   delete = " + deleteCount);
        System.err.println("    TOTAL = " + totalCount);
        // uniqs is the number of distinct SELECT keys.
        System.err.println("    uniqs = " + timingsByQuery.size());
        System.err.println("    dupes = " + duplicateCount);
        System.err.println("     errs = " + errorCount);
        System.err.println();
    }
    
    private void countDuplicates() {
        int decider = 100;
        Iterator i = timingsByQuery.entrySet().iterator();
        while(i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String query = (String)e.getKey();
            List l = (List) e.getValue();
            if(decider > 0) {
                System.out.println(query + ":" + l.size());
            }
            // Each timestamp is compared with the one before it, and the first with itself; a gap
            // under ten seconds counts. Times 1, 5 and 30 give gaps 0, 4 and 25, adding 2.
            if(l.size() >= 2) {
                double last = ((Double)l.get(0)).doubleValue();
                Iterator j = l.iterator();
                while(j.hasNext()) {
                    Double d = (Double) j.next();
                    if(d.doubleValue() - last < 10) {
                        duplicateCount++;
                    }
                    last = d.doubleValue();
                }
            }
        }
    }
}
