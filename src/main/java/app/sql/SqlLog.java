/*
 * Appends each SQL statement the query classes run to a file named sql.log. Each statement takes
 * one line, prefixed by elapsed seconds, in the format SqlLogAnalyzer reads back. Writing happens
 * only while setEnabled has not turned it off and ServerConfig.isLogSql() is true.
 */
package app.sql;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import com.calrevia.server.core.common.ServerConfig;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.util.TimeFormatter;

public class SqlLog {
	/**
	 * enabled
	 */
	private static boolean enabled = true;

	/**
	 * print stream
	 */
	private static PrintStream stream;

	/**
	 * opened
	 */
	private static boolean opened = false;
	
	/**
	 * sync lock
	 */
	private static final Object lock = new Object();

	/**
	 * @param enabled
	 *            True to enable logging.
	 */
	public static void setEnabled(boolean enabled) {
		SqlLog.enabled = enabled;
	}

	/**
	 * @param s
	 *            input
	 */
	public static void log(String s) {
		if (enabled && ServerConfig.isLogSql()) {
			if (!opened) {
				// The file is opened at the first logged line, not at class load. If opening
				// fails, stream stays null and output goes to System.out.
				open();
				opened = true;
			}
			
        	synchronized (lock) {
    			PrintStream out = (stream != null ? stream : System.out);
    			// The elapsed time is rounded to three decimals, so 12.34567 prints as 12.346.
    			out.print(Math.round(1000 * TimeFormatter.elapsedSeconds()) / 1000d);
    			out.print(" ");
    			out.println(s);
    			// Flushing every line keeps the buffered file current.
    			out.flush();
    		}
        }
	}

	/**
	 * opens the stream
	 */
	private static void open() {
		stream = null;
		try {
			stream = new PrintStream(new BufferedOutputStream(new FileOutputStream("sql.log")));
		}
		catch (FileNotFoundException e) {
			Logger2.error("could not write to sql log", e);
		}
	}
}
