/*
 * Turns text into numeric chunks. encode cuts the message into CHUNK_SIZE-character pieces, reads
 * each piece's bytes as a signed big-endian integer, applies transform (modPow with this key) and
 * writes the decimal result followed by SEPARATOR, the format RsaDecoder.decode splits. main loads
 * a modulus and exponent from data/poki.properties and prints the encoding of a fixed sample
 * string.
 */
package com.velravik.desktop.licensing.keycode;

import com.velravik.desktop.util.ErrorReportFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Properties;

public class RsaEncoder extends RsaKeyBase {

	public RsaEncoder ( final BigInteger modulus,
			final BigInteger exponent )
	{
		this.modulus = modulus;
		this.exponent = exponent;
	}	// end RsaEncoder ()


	public String encode ( final String message )
	{
		final StringBuffer result = new StringBuffer ();

		int start = 0;

		while (start < message.length ())
		{
			// A 300-character message gives pieces 0-128, 128-256 and 256-300, so three numbers
			// each followed by '|'. An empty message yields an empty string.
			int end = start + CHUNK_SIZE;

			if (end > message.length ())
				end = message.length ();

			final String txtChunk = message.substring (start, end);

			BigInteger encodedValue;

			try
			{
				// Bytes come from the default charset, and a first byte of 0x80 or more makes the
				// value negative.
				encodedValue = new BigInteger (txtChunk.getBytes ());
			}
			catch (NumberFormatException e)
			{
				return null;
			}
			
			final BigInteger encodedChunk = transform (encodedValue);

			result.append (encodedChunk.toString ());
			result.append (SEPARATOR);

			start = end;
		}	// end while

		return result.toString ();
	}	// end encode ()


	public BigInteger transform ( final BigInteger message )
	{
		return message.modPow (getExponent (), getModulus ());
	}	// end transform ()


	public static void main ( final String[] args )
	{
		// Load the RSA public key from the properties file.
		Properties rsaProperties = null;
		File rsaFile = null;

		try
		{
			rsaFile = new File ("data/poki.properties");

			final FileInputStream in = new FileInputStream (rsaFile);
			rsaProperties = new Properties ();
			rsaProperties.load (in);
		}
		catch (FileNotFoundException fnfe)
		{
			ErrorReportFrame.reportError ("", fnfe);
		}
		catch (IOException fnfe)
		{
			ErrorReportFrame.reportError ("", fnfe);
		}

		// If the file failed to load or a property is missing, nothing is encoded, but the exit
		// below still runs.
		if (rsaProperties != null)
		{
			final String modulusText = rsaProperties
					.getProperty ("public.modulus");
			final String exponentText = rsaProperties
					.getProperty ("public.exponent");

			if ((exponentText != null) && (modulusText != null))
			{
				final BigInteger modulus = new BigInteger (modulusText);
				final BigInteger exponent = new BigInteger (exponentText);

				final RsaEncoder encoder = new RsaEncoder (modulus, exponent);

				final String original = "189f-b69d-59ff-e7d8|124c1502|v1.0";
				System.out.println ("Original message = " + original);
				
				final String encoded = encoder.encode (original);
				System.out.println ("Encoded message = " + encoded);
			}	// end if
		}	// end if

		System.exit (0);
	}	// end main ()

}	// end class RsaEncoder
