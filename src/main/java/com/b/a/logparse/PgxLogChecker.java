/*
 * Reconciles the withdrawal and deposit lines of server/pgx.log account by account. run parses
 * each line into a PgxEntry and passes it to reconcile, which keeps the pending withdrawal per
 * account in a map, judges each entry against it and returns whether it was good. Each entry also
 * goes into a per-account history in a static map beside any errors, and printErrors prints both
 * for accounts that had an error.
 */
package com.b.a.logparse;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PgxLogChecker {

    public static void main( String[] args ) {
        PgxLogChecker checker = new PgxLogChecker();

        System.out.println( "checking PGX log" );
        try {
            checker.run();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        System.out.println( "done" );
    }

    public void run() throws Exception {

        // The path is relative to the working directory.
        BufferedReader br = new BufferedReader( new FileReader( "server/pgx.log" ));
        String line = br.readLine();

        Map map = new HashMap();
        int errors = 0;
        int good = 0;

        // Null entries, from blank or ignored lines, count as neither good nor bad.
        while ( line != null ) {

            PgxEntry e = PgxEntry.parse( line );
            if ( e != null ) {
                if ( e.reconcile( map )) {
                    good++;
                } else {
                    errors++;
                }
            }

            line = br.readLine();
        }

        PgxEntry.printErrors();
        System.out.println( errors + " bad, " + good + " good");
    }

    private static class PgxEntry {

        /**
         * Per account, slot 0 holds error text and slot 1 every entry seen, each line indented;
         * shared by all entries and never cleared.
         */
        static Map errorsByAccount = new HashMap();
        boolean isDeposit;
        String account;

        String item;
        double amount;

        /**
         * Expects lines like "withdraw(a1@Ruby: 1,250.5)", which give account "a1", item "Ruby"
         * and amount 1250.5, or the lobby's "withdrawChips(a1@Ruby:$1,250.50:$3,000)", where the
         * bankroll after the amount is dropped. Any line not starting with "deposit" is a
         * withdrawal. Blank lines and the lobby's login, dbsave and err lines give null. A
         * missing '@', ':' or ')' throws, which ends the whole run.
         */
        static PgxEntry parse( String s ) {

            if ( s==null || s.trim().length()==0 ) return null;
            PgxEntry result = new PgxEntry();

            s = s.trim();
            if ( s.matches( "(login|dbsave|err)\\(.*" )) return null;
            result.isDeposit = s.startsWith("deposit");

            int indexOf = s.indexOf('(');
            // The '@' is sought from the '(' onward and the ':' from the '@' onward, so the
            // account lies between '(' and '@' and the item between '@' and ':'.
            int indexOfAt = s.indexOf('@', indexOf);

            result.account = s.substring(indexOf+1, indexOfAt);

            int indexOfComma = s.indexOf(':', indexOfAt);
            result.item = s.substring(indexOfAt+1, indexOfComma);

            // the amount starts two characters after the colon
            int indexOfCloseParen = s.indexOf(')', indexOfComma+1);
            result.amount = Double.parseDouble( s.substring(indexOfComma+2, indexOfCloseParen).replaceAll( ",", "" ).split( ":" )[ 0 ]);

                              
            return result;
        }

        public String toString() {
            return (isDeposit ? "deposit(" : "withdraw(") + account + "," + item + "," + amount + ")";
        }

        /**
         * Case-sensitive substring test.
         */
        boolean hasBootCamp() {
            return item.indexOf("Boot Camp") >= 0;
        }

        /**
         * Case-insensitive match of the whole item name against a fixed list of names.
         */
        boolean isGemItem() {
            String[] names = ("Bismuth Tourmaline Amethyst Galena Hematite Aquamarine Peridot Lorimar Ruby "
                    + "Sapphire Diamond Titanium Opal Topaz Onyx Obsidian Garnet Sardonyx").split( " " );

            for ( int i=0 ; i<names.length ; i++ ) {
                if ( names[ i ].equalsIgnoreCase( item )) {
                    return true;
                }
            }

            return false;
        }

        /**
         * With nothing pending, a withdrawal becomes pending, and a deposit is good only for Boot
         * Camp or a zero amount. Against a pending withdrawal, a same-item deposit (ignoring case)
         * settles it; another item settles a gem withdrawal but is good only for Boot Camp, and
         * otherwise is a mismatch. A same-item withdrawal keeps the first pending; another item
         * replaces it, an error unless the pending one was a gem.
         */
        boolean reconcile( Map map ) {
            // Must run first: it creates the account's slot that appendError writes into.
            appendEntryLog();

            PgxEntry stored = (PgxEntry) map.get( account );

            if ( stored == null ) {

                if ( isDeposit ) {

                    if ( hasBootCamp() || 0.0 == amount ) {
                        // valid case
                        return true;
                    }

                    appendError( "Deposit with no withdrawal: " + this );
                    return false;
                } else {
                    map.put( account, this );
                    return true;
                }
            } else if ( isDeposit ) {

                if ( item.equalsIgnoreCase( stored.item )) {
                    // A zero-amount gem deposit leaves the withdrawal pending, so withdraw Ruby,
                    // deposit Ruby 0, deposit Ruby 7 settles on the last line.
                    if ( this.isGemItem() && this.amount==0.0 ) {
                        // keep the stored withdrawal in place
                    } else {
                        map.remove( account );
                    }
                    return true;
                }

                if ( stored.isGemItem()) {
                    map.remove( account );

                    if ( hasBootCamp()) {
                        return true;
                    } else {
                        appendError( "Deposit with no withdrawal: " + this );
                        return false;
                    }
                }

                appendError( "Withdraw/deposit but tables don't match: " + stored + " " + this );
                map.remove( account );
                return false;

            } else {

                if ( item.equalsIgnoreCase( stored.item )) {
                    return true;
                } else if ( stored.isGemItem()) {
                    map.put( account, this );
                    return true;
                } else {
                    // two withdrawals in a row
                    appendError( "Consecutive withdrawals: " + stored + " " + this );
                    map.put( account, this );
                    return false;
                }
            }
        }

        private void appendEntryLog() {
            String[] account = (String[]) errorsByAccount.get( this.account );
            if ( account == null ) {
                errorsByAccount.put( this.account, account = new String[] {"",""});
            }

            if ( account[ 1 ].length() > 0 ) {
                account[ 1 ] = account[ 1 ] + "\n";
            }
            account[ 1 ] = account[ 1 ] + "    " + this.toString();
        }

        private void appendError( String log ) {
            String[] account = (String[]) errorsByAccount.get( this.account );

            if ( account[ 0 ].length() > 0 ) {
                account[ 0 ] = account[ 0 ] + "\n";
            }
            account[ 0 ] = account[ 0 ] + "    " + log;            
        }

        /**
         * Prints history before errors; account order follows the HashMap and is unspecified.
         */
        public static void printErrors() {

            Iterator i = errorsByAccount.entrySet().iterator();

            while ( i.hasNext() ) {
                Map.Entry entry = (Map.Entry) i.next();

                String account = (String) entry.getKey();
                String[] errorLog = (String[]) entry.getValue();

                if ( errorLog[ 0 ].length() > 0 ) {

                    System.out.println( "ERRORS FOR: " + account );
                    System.out.println( errorLog[1] );

                    System.out.println( errorLog[ 0 ] );
                }
            }
        }
    }
}
