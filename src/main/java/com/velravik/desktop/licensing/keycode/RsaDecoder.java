/*
 * Reverses the RsaEncoder text format. decode splits the input on SEPARATOR, parses each piece as
 * a decimal number, raises it through transform with this key, and appends the result's bytes as
 * text. main reads the key from rsa.properties in the working directory and the encoded text from
 * the first line of the file named by its argument, then prints both.
 */
package com.velravik.desktop.licensing.keycode;

import com.velravik.desktop.util.ErrorReportFrame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Properties;

public class RsaDecoder extends RsaKeyBase {

	public RsaDecoder ( final BigInteger modulus,
			final BigInteger exponent )
	{
		this.modulus = modulus;
		this.exponent = exponent;
	}	// end RsaDecoder ()


	public BigInteger transform ( final BigInteger message )
	{
		return message.modPow (getExponent (), getModulus ());
	}	// end transform ()


	public String decode ( final String encoded )
	{
		final StringBuffer result = new StringBuffer ();

		int start = 0;

		while (start < encoded.length ())
		{
			// The trailing separator that encode writes leaves start equal to the length, ending
			// the loop, so "123|456|" yields chunks "123" and "456". An empty chunk, as in "1||2",
			// cannot be parsed and makes the whole result null.
			int nextEncodedPos = encoded.indexOf (SEPARATOR, start);
			
			if (nextEncodedPos == -1)
				nextEncodedPos = encoded.length ();
			
			BigInteger encodedValue;
			
			final String encodedChunk = encoded.substring (start, nextEncodedPos);

			try
			{
				encodedValue = new BigInteger (encodedChunk);
			}
			catch (NumberFormatException e)
			{
				return null;
			}
			
			final BigInteger decodedValue = transform (encodedValue);

			// toByteArray gives minimal two's-complement bytes and new String uses the default
			// charset. Text comes back intact only when the encoder used the same charset and the
			// chunk's value was below the modulus.
			result.append (new String (decodedValue.toByteArray ()));

			start = nextEncodedPos + 1;
		}	// end while

		return result.toString ();
	}	// end decode ()


	public static void main ( final String[] args )
	{
		if (args.length < 1)
		{
			System.out.println ("Usage: <encoded>");
			System.exit (0);
		}

		// Load the RSA public key from the properties file.

		Properties rsaProperties = null;
		File rsaFile = null;

		try
		{
			rsaFile = new File ("rsa.properties");

			final FileInputStream in = new FileInputStream (rsaFile);
			rsaProperties = new Properties ();
			rsaProperties.load (in);
		}
		catch (FileNotFoundException fnfe)
		{
			// Failures are reported and execution continues, and the null checks below then skip
			// decoding. Missing properties skip it without any message.
			ErrorReportFrame.reportError ("", fnfe);
		}
		catch (IOException fnfe)
		{
			ErrorReportFrame.reportError ("", fnfe);
		}

		String rsaData = null;

		try
		{
			final BufferedReader reader = new BufferedReader (
				new FileReader (args[0]));

			rsaData = reader.readLine ();
			reader.close ();
		}
		catch (FileNotFoundException fnfe)
		{
			ErrorReportFrame.reportError ("", fnfe);
		}
		catch (IOException fnfe)
		{
			ErrorReportFrame.reportError ("", fnfe);
		}

		if ((rsaProperties != null) && (rsaData != null))
		{
			final String modulusText = rsaProperties
					.getProperty ("public.modulus");
			final String exponentText = rsaProperties
					.getProperty ("public.exponent");

			if ((exponentText != null) && (modulusText != null))
			{
				final BigInteger modulus = new BigInteger (modulusText);
				final BigInteger exponent = new BigInteger (exponentText);

				final RsaDecoder decoder = new RsaDecoder (modulus, exponent);

				final String original = rsaData;
				System.out.println ("Original message = " + original);

				final String decoded = decoder.decode (original);
				System.out.println ("Decoded message = " + decoded);
			}	// end if
		}	// end if

		System.exit (0);
	}	// end main ()

}	// end class RsaDecoder
