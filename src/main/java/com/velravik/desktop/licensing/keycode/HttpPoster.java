/*
 * Sends a form-encoded POST and returns the response body as text, or null on any URL or I/O
 * failure. post rejoins the body's lines with '\n' and drops the final newline. postAndSplit calls
 * post and splits that text into its first line and the trimmed remainder.
 */
package com.velravik.desktop.licensing.keycode;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpPoster {

	public static String post ( final String address, final String fields )
	{
		try
		{
			// Create the URL connection.

			final URL url = new URL (address);
			final URLConnection conn = url.openConnection ();

			conn.setDoInput (true);
			conn.setDoOutput (true);
			conn.setUseCaches (false);

			conn.setRequestProperty ("Content-Type",
				"application/x-www-form-urlencoded");

			// Send the request to the server.
			DataOutputStream out = new DataOutputStream (conn
					.getOutputStream ());

			// Write the posted data
			if (fields != null)
			{
				// fields must already be URL-encoded, because writeBytes keeps only the low byte
				// of each char. The output stream is opened even when fields is null, so an empty
				// body is still sent.
				out.writeBytes (fields);
				out.flush ();
			}

			// Close the output stream.
			out.close ();

			// Retrieve the input stream from the connection.
			final DataInputStream result = new DataInputStream (conn
					.getInputStream ());

			final BufferedReader reader = new BufferedReader (
					new InputStreamReader (result));

			String text = reader.readLine ();
			final StringBuffer allText = new StringBuffer ();

			while (text != null)
			{
				allText.append (text);
				allText.append ('\n');

				text = reader.readLine ();
			}	// end while

			// Lines are rejoined with '\n' whatever the server used, and the last one is dropped,
			// so "OK\r\nabc\n" becomes "OK\nabc". An empty body returns null, the same as a
			// failure.
			String resultText = null;

			if (allText.length () > 0)
				resultText = allText.substring (0, allText.length () - 1);

			return resultText;
		}
		catch (MalformedURLException mfurle)
		{
			return null;
		}
		catch (IOException ioe)
		{
			return null;
		}
	}	// end post ()


	public String[] postAndSplit ( final String address, final String fields )
	{
		final String text = post (address, fields);

		if (text == null)
			return null;

		String firstLine = null, restOfLines = null;

		try
		{
			final BufferedReader lineReader = new BufferedReader (
					new StringReader (text));

			firstLine = lineReader.readLine ();

			// Collect the remaining lines.
			String line = lineReader.readLine ();
			final StringBuffer allText = new StringBuffer ();

			while (line != null)
			{
				allText.append (line);
				allText.append ('\n');

				line = lineReader.readLine ();
			}	// end while

			if (allText.length () > 0)
			{
				restOfLines = allText.substring (0, allText.length () - 1);
				restOfLines = restOfLines.trim ();
			}	// end if

		}
		catch (IOException ignored)
		{
		}

		// Index 1 is null for a single-line response, so "OK" gives {"OK", null}, while "OK\n  abc
		// " gives {"OK", "abc"}.
		return new String[] { firstLine, restOfLines };
	}	// end postAndSplit ()

}	// end class HttpPoster
