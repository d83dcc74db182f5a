/*
 * Static file helpers: byte-level copying of files and directory trees, writing a byte array,
 * counting UTF-8 lines, reading a file or a command's output into a string, XML escaping and file
 * length lookup. The only shared state is the compiled line pattern and one UTF-8 decoder used by
 * countLines. Failures surface in different ways: the copy, write and count helpers throw
 * IOException, readFileText and runCommand return null, and fileLength prints the trace and
 * returns 0.
 */
package com.velravik.desktop.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {
	private static final int BUFFER_SIZE = 1024;
	private static Pattern LINE_PATTERN = Pattern.compile(".*\r?\n");
  private static Charset utf8Charset = Charset.forName("UTF-8");
  /**
   * Shared by every countLines call; the decode convenience method resets it at the start of each
   * use.
   */
  private static CharsetDecoder utf8Decoder = utf8Charset.newDecoder();
	
  /**
   * Copies in 1024-byte chunks until read returns -1; an existing target file is truncated and
   * overwritten.
   */
  public static void copyFile(File from, File to) throws IOException, FileNotFoundException {
  	FileInputStream in = new FileInputStream(from);
  	FileOutputStream out = new FileOutputStream(to);
  	byte buffer[] = new byte[BUFFER_SIZE];
  	int bytesRead = in.read(buffer);
  	while (bytesRead != -1) {
  		out.write(buffer, 0, bytesRead);
  		bytesRead = in.read(buffer);
  	}
    in.close();
    out.close();
  }

  /**
   * Writes one byte at a time; the buffered stream batches them into fewer file writes.
   */
  public static void writeBytes(byte[] bytes, File to) throws IOException,
      FileNotFoundException {
    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(to));
    for (int i = 0; i < bytes.length;i++) {
      out.write(bytes[i]);
    }
    out.close();
  }

	public static void copyDirectory(File from, File to) throws IOException, FileNotFoundException {
    // nothing to copy unless from is a directory
    if (!from.isDirectory()) {
      return;
    }
    // get the contents of from directory
    File[] subFiles = from.listFiles();
    // create the to directory if not exist
    to.mkdirs();
    // Recurses into subdirectories; entries that are neither a file nor a directory are skipped.
    for (int i=0;i < subFiles.length;i++) {
	  	File subFile = subFiles[i];
  		String subToPath = to.getAbsolutePath() + "/" + subFile.getName();
  		File subTo = new File(subToPath);
  		if (subFile.isDirectory()) {
	  		subTo.mkdirs();
	  		copyDirectory(subFile, subTo);
  		} else if (subFile.isFile()) {
  			copyFile(subFile, subTo);
	  	}
	  }
  }
	
	/**
	 * Counts newline-terminated lines in a memory-mapped UTF-8 decoding of the file; a last line
	 * without a newline is not counted, e.g. "a\nb" gives 1 and "a\r\nb\n" gives 2. Invalid UTF-8
	 * makes decode throw.
	 */
	public static int countLines(File file) throws IOException {
    FileInputStream fis = new FileInputStream(file);
    FileChannel fc = fis.getChannel();

    int sz = (int)fc.size();
    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, sz);
    CharBuffer cb = utf8Decoder.decode(bb);

    int lines = 0;
    Matcher m = LINE_PATTERN.matcher(cb);
    while (m.find()) {
      lines++;
      // Stops as soon as a match reaches the end of the decoded text.
      if (m.end() == cb.limit()) {
        break;
      }
    }
    fc.close();
    return lines;
  }
	
	public static String readTextFile(String file) {
		return readFileText(new File(file));
	}
	
	/**
	 * Appends each byte as one char, so bytes map to chars 0 to 255 and a two-byte UTF-8 character
	 * becomes two chars; returns null on any read error.
	 */
	public static String readFileText(File file) {
		StringBuffer result = new StringBuffer(); 
		try {
			BufferedInputStream in = new BufferedInputStream(
		    new FileInputStream(file));
			int b = -1;
			while((b = in.read()) != -1) {
				result.append((char)b);
			}
			in.close();
		} catch(IOException e) {
			return null;
		}
		return result.toString();
	}
	
	/**
	 * Returns the command's standard output decoded one byte per char, or null if it cannot start
	 * or the wait is interrupted; the error stream is not read.
	 */
	public static String runCommand(String command) {
		StringBuffer result = new StringBuffer();
		try {
			Process proc = Runtime.getRuntime().exec(command); 
			BufferedInputStream stream = new BufferedInputStream(proc.getInputStream());
			int c = -1;
			while((c = stream.read()) != -1) {
				result.append((char)c);
			}
			// read the output before waiting so a full pipe cannot block the process
			proc.waitFor();
		} catch(InterruptedException ex) {
			return null;
		} catch(IOException e) {
			return null;
		}
		return result.toString();
	}

  /**
   * Quotes, ampersands and angle brackets become entities, and every char from 128 up becomes a
   * decimal reference, e.g. 'é' gives "&#233;".
   */
  public static String escapeXml(String s) {
    if (s == null) return null;
    StringBuffer tempRes = new StringBuffer(s.length());
    for (int i = 0, length = s.length(); i < length; ++i) {
      char ch = s.charAt(i);
      if (ch == '"')
        tempRes.append("&quot;");
      else if (ch == '&')
        tempRes.append("&amp;");
      else if (ch == '<')
        tempRes.append("&lt;");
      else if (ch == '>')
        tempRes.append("&gt;");
      else {
        int ich = ch & 0xFFFF;
        // A valid surrogate pair is consumed as one code point, e.g. U+1F600 gives "&#128512;"; a
        // lone surrogate is written as its own number.
        if (Character.isHighSurrogate(ch) && i + 1 < length && Character.isLowSurrogate(s.charAt(i + 1))) {
          ich = Character.toCodePoint(ch, s.charAt(++i));
        }
        // Apostrophes and control characters below 128 are copied unchanged.
        if (ich < 128) { // 7-bit ASCII
          tempRes.append(ch);
        } else {
          tempRes.append("&#");
          tempRes.append(new Integer(ich).toString());
          tempRes.append(';');
        }
      }
    }
    return tempRes.toString();
  }

	/**
	 * Returns 0 both for an empty file and when the file cannot be opened, so callers cannot tell
	 * the two apart.
	 */
	public static long fileLength(File file) {
		RandomAccessFile rnf;
		try {
			rnf = new RandomAccessFile(file, "r");
			long result = rnf.length();
			rnf.close();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
