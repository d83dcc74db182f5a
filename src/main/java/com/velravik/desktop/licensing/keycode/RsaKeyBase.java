/*
 * Holds the modulus and exponent that RsaEncoder and RsaDecoder set in their constructors and use
 * in transform. It also holds the chunk size and separator of their shared text format.
 * generateRsaKeys makes a fresh 512-bit RSA key pair and returns its parts as decimal strings,
 * which main prints.
 */
package com.velravik.desktop.licensing.keycode;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public abstract class RsaKeyBase {
	/**
	 * CHUNK_SIZE counts characters per encoded piece, not bytes, and SEPARATOR ends every piece in
	 * the encoded text.
	 */
	protected static final int CHUNK_SIZE = 128;
	protected static final char SEPARATOR = '|';

	protected BigInteger modulus;
	protected BigInteger exponent;

	public BigInteger getModulus ()
	{
		return modulus;
	}

	public BigInteger getExponent ()
	{
		return exponent;
	}

	/**
	 * Returns {modulus, public exponent, private exponent} in decimal, the form new
	 * BigInteger(String) reads back. Returns null if no RSA generator exists or the two moduli
	 * differ.
	 */
	public static String[] generateRsaKeys ()
	{
		KeyPairGenerator keyGenerator = null;

		try
		{
			keyGenerator = KeyPairGenerator.getInstance ("RSA");
		}
		catch (final NoSuchAlgorithmException ignored)
		{
		}

		if (keyGenerator == null)
		{
			System.out.println ("Can't generate key pair");
			return null;
		}

		SecureRandom secureRandom;
		
		try
		{
			// Falls back to the default SecureRandom when SHA1PRNG is not available.
			secureRandom = SecureRandom.getInstance ("SHA1PRNG");
		}
		catch (final NoSuchAlgorithmException ignored)
		{
			secureRandom = new SecureRandom ();
		}
		
		keyGenerator.initialize (512, secureRandom);

		final KeyPair keyPair = keyGenerator.generateKeyPair ();

		final RSAPrivateKey priv = (RSAPrivateKey) keyPair.getPrivate ();
		final RSAPublicKey pub = (RSAPublicKey) keyPair.getPublic ();

		final BigInteger m1 = priv.getModulus ();
		final BigInteger expPriv = priv.getPrivateExponent ();

		final BigInteger m2 = pub.getModulus ();
		final BigInteger expPub = pub.getPublicExponent ();

		if (!m1.equals (m2))
		{
			System.out.println ("Public and private modulus are different");
			return null;
		}

		final String[] keys = new String[3];

		keys[0] = m2.toString ();
		keys[1] = expPub.toString ();
		keys[2] = expPriv.toString ();

		return keys;
	}	// end generateRsaKeys ()


	public static void main ( final String[] args )
	{
		final String[] keys = generateRsaKeys ();
		
		if (keys != null)
		{
			System.out.println ("Modulus = " + keys[0]);
			System.out.println ("Public = " + keys[1]);
			System.out.println ("Private = " + keys[2]);
		}	// end if

		System.exit (0);
	}	// end main ()

}	// end class RsaKeyBase
