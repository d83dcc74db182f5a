/*
 * Creates and checks keys built from random hex groups. generateKey joins four random groups with
 * hyphens and adds no check value. generateSignedKey draws 16 random hex characters and hands them
 * to buildKey, which appends a CRC32 of the key plus a caller text, scrambles positions with
 * swapBlocks and regroups the result with hyphens. verifyKey undoes the scramble, rebuilds the key
 * from its first 16 characters and the same text, and compares the two. importKeys separately
 * stores dash-stripped keys from a file in the akeys table.
 */
package com.velravik.desktop.licensing.keycode;

import app.sql.InsertQuery;

import com.calrevia.admin.PlayerDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Random;
import java.util.zip.CRC32;

public class KeyGenerator {

	// This is how many random digits to put between every pair of hyphens.
	private static final int GROUP_LENGTH = 4;

	// The Random Number Generator.
	private Random random;

	public KeyGenerator()
	{
		this.random = new SecureRandom ();
	}	// end KeyGenerator ()


	public Random getRandom ()
	{
		return random;
	}	// end getRandom ()


	public void setRandom ( final Random newRandom )
	{
		this.random = newRandom;
	}	// end setRandom ()
	
	
	// Simple internal method to return 4 hex digits
	private String randomHexGroup ()
	{
		// Get a random 16-bit value as a hexadecimal string and
		// left-pad it with zeros.

		String s = Integer.toHexString (random.nextInt (65536));

		while (s.length () < GROUP_LENGTH)
			s = "0" + s;

		return s;
	}	// end randomHexGroup ()


	// Return a key composed of groups of hex characters separated
	// by hyphens.
	public String generateKey ()
	{
		String key = randomHexGroup ();

		for (int x = 0; x < 3; x++)
			key += ("-" + randomHexGroup ());

		return key;
	}	// end generateKey ()


	// Combine four bytes, most significant first, into an int.
	public static int bytesToInt ( final byte[] bytes )
	{
		// Each byte is read as unsigned before shifting, so {0x01, 0x02, 0x03, (byte) 0xFF} gives
		// 0x010203FF. A first byte of 0x80 or more makes the int negative, and at least four
		// elements are required.
		return ((bytes[3] >= 0 ? (int) bytes[3] : 256 + bytes[3]))
			+ ((bytes[2] >= 0 ? (int) bytes[2] : 256 + bytes[2]) << 8)
			+ ((bytes[1] >= 0 ? (int) bytes[1] : 256 + bytes[1]) << 16)
			+ ((bytes[0] >= 0 ? (int) bytes[0] : 256 + bytes[0]) << 24);
	}	// end bytesToInt ()


	public String generateSignedKey ( final String text )
	{
		String k = randomHexGroup ();

		for (int i = 0; i < 3; i++)
			k = k + randomHexGroup ();

		return buildKey (k, text);
	}	// end generateSignedKey ()


	public String buildKey ( final String hashkey, final String text )
	{
		final String s = hashkey + text;

		// Create a CRC32 with the text and append it to the
		// key.

		final CRC32 crc = new CRC32 ();
		crc.update (s.getBytes ());

		// A CRC32 fits in 32 bits, so padding to 8 hex digits gives a fixed width. With a
		// 16-character hashkey, the array is then always 24 bytes.
		String check = Long.toHexString (crc.getValue ());
		while (check.length () < 8)
			check = "0" + check;

		final byte[] final_key = (hashkey + check).getBytes ();

		swapBlocks (final_key);

		return formatKey (final_key);
	}	// end buildKey ()


	private String formatKey ( final byte[] bytes )
	{
		// Step through each character inserting a hyphen after every
		// four hex characters.
		final StringBuffer result = new StringBuffer ();
		final String password = new String (bytes);
		for (int z = 0; z < password.length (); z++)
		{
			result.append (password.charAt (z));
			// A hyphen follows every fourth character except the last, so 24 characters become six
			// groups of four, 29 characters in all.
			if (z > 0 && z < password.length () - 1
				&& (z + 1) % GROUP_LENGTH == 0)
			{
				result.append ("-");
			}
		}
		return result.toString ();
	}	// end formatKey ()


	private String stripDashes ( final String text )
	{
		return text.replaceAll ("-", "");
	}	// end stripDashes ()


	private void swapBlocks ( final byte[] bytes )
	{
		byte temp;

		// Swap the first two bytes of each of the first four groups
		// with bytes taken from the end of the key.
		for (int z = 0; z < 4; z++)
		{
			// For 24 bytes the swapped pairs are 0-23, 1-19, 4-22, 5-18, 8-21, 9-17, 12-20 and
			// 13-16, sixteen distinct positions. Applying the swap twice therefore restores the
			// array, which verifyKey relies on. Every CRC byte (16-23) is moved into the first 16,
			// and arrays under 14 bytes throw.
			temp = bytes[z * 4];
			bytes[z * 4] = bytes[bytes.length - 1 - z];
			bytes[bytes.length - 1 - z] = temp;

			temp = bytes[1 + z * 4];
			bytes[1 + z * 4] = bytes[bytes.length - 5 - z];
			bytes[bytes.length - 5 - z] = temp;
		}
	}	// end swapBlocks ()


	public boolean verifyKey ( final String serial, final String text )
	{
		// The serial must be at least 24 characters long. Ignore the separators.

		final String bare = stripDashes (serial);

		// Dashes are ignored, so any grouping is accepted. A longer value passes this check but
		// can never equal the 24-character rebuilt key.
		if (bare.length () < 24)
			return false;

		final byte[] key = bare.getBytes ();
		swapBlocks (key);

		final String newKey = buildKey (
			new String (key).substring (0, 16),
			text);

		// The comparison is case-sensitive and buildKey emits lowercase hex, so an uppercase
		// serial fails.
		return stripDashes (newKey).equals (bare);
	}	// end verifyKey ()


	public static void importKeys ( final java.io.File file )
	{
		try
		{
			final PlayerDatabase playerDb = new PlayerDatabase ();

			final BufferedReader reader = new BufferedReader (
					new FileReader (file));

			int index = 0;
			String line = reader.readLine ();

			while (line != null)
			{
				line = line.replaceAll ("-", "");

				// Only lines of 16 or 24 characters after dash removal are stored, the lengths
				// generateKey and generateSignedKey produce. Other lines are skipped uncounted, so
				// index numbers only the inserted rows.
				if ((line.length () == 24) || (line.length () == 16))
				{
					final InsertQuery query = new InsertQuery ("akeys");
					query.getValues ().put ("akey", line);

					System.out.println (index + ")" + query.toString ());
					// An SQLException ends the loop, so later lines are not read.
					query.execute (playerDb.getConnection ());

					index++;
				}	// end if

				line = reader.readLine ();

			}	// end while

			reader.close ();
		}
		catch (FileNotFoundException exception)
		{
			exception.printStackTrace ();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace ();
		}
		catch (SQLException sqle)
		{
			sqle.printStackTrace ();
		}
	}	// end importKeys ()
	
}	// end class KeyGenerator
