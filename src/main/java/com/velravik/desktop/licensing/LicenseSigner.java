/*
 * Produces and re-issues license strings with an RSA key pair read from a properties file whose
 * public.modulus and private.exponent entries are decimal integers. signLicense joins three fields
 * with '|' and passes the text to RsaEncoder; loadKeyPair builds the matching RsaDecoder and keeps
 * the numbers in the instance fields. main decodes a given string, normalizes its first field with
 * normalizeKey and prints the three fields followed by a new signature. signLicense and
 * loadKeyPair report failures by returning null.
 */
package com.velravik.desktop.licensing;

import com.velravik.desktop.licensing.keycode.RsaDecoder;
import com.velravik.desktop.licensing.keycode.RsaEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LicenseSigner
{

  /**
   * Separates the fields inside the signed text.
   */
  private static final char SEPARATOR = '|';

  /**
   * Characters per group in a normalized key.
   */
  private static final int KEY_LENGTH = 4;

  private static int RESULT_OK = 0;

  private static int ERROR_NO_FILE = -1;

  private static int ERROR_MISSING_KEY = -2;

  private static int ERROR_FILE_NOT_FOUND = -3;

  private static int ERROR_IO = -4;

  private static int ERROR_PARSE = -5;

  private static int ERROR_UNKNOWN = -99;

  private BigInteger modulus = null;

  private BigInteger privateExponent = null;

  public LicenseSigner()
  {
  }

  /**
   * Encodes "productKey|seats|expiration" with the modulus and private exponent from fileName,
   * rereading the file on every call; returns null when the file can't be loaded, either entry is
   * missing, or a value is not a decimal integer.
   */
  public String signLicense(String productKey, String seats, String expiration, String fileName)
  {
    String fieldStr = seats;

    String str = expiration;

    Properties keyPairParameters = null;
    try
    {
      File keyFile = new File(fileName);
      FileInputStream fstream = new FileInputStream(keyFile);
      keyPairParameters = new Properties();
      keyPairParameters.load(fstream);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    if (keyPairParameters==null)
    {
      return null;
    }

    String publicModulus = keyPairParameters.getProperty("public.modulus");
    String privateExponent = keyPairParameters.getProperty("private.exponent");

    if ((publicModulus == null) || (privateExponent == null))
    {
      return null;
    }

    try
    {
      BigInteger n = new BigInteger(publicModulus);

      BigInteger privateExp = new BigInteger(privateExponent);

      RsaEncoder encoder = new RsaEncoder(n, privateExp);

      StringBuffer buffer = new StringBuffer();
      buffer.append(productKey);
      buffer.append('|');
      buffer.append(fieldStr);
      buffer.append('|');
      buffer.append(str);

      return encoder.encode(buffer.toString());
    }
    catch (NumberFormatException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Splits at every '|' and keeps empty fields between separators, so "a||b" gives ["a", "", "b"];
   * a trailing '|' adds no empty field, and null or "" gives an empty list.
   */
  private List splitFields(String key)
  {
    List list = new ArrayList();
    if (key == null)
    {
      return list;
    }
    for (int i = 0, j = -1; i < key.length(); i = j + 1)
    {
      j = key.indexOf(SEPARATOR, i);
      if (j == -1)
      {
        j = key.length();
      }
      list.add(key.substring(i, j));
    }
    return list;
  }

  public String normalizeKey(String key)
  {
    if (key == null)
    {
      return key;
    }
    // Whitespace and hyphens are removed and letters lowercased before the length is checked.
    String normalizedKey = key.replaceAll("\\s", "").replaceAll("\\-", "")
        .toLowerCase();

    String result = key;
    // Only 16 or 24 remaining characters are regrouped, so " AB12 cd34-EF56gh78" becomes
    // "ab12-cd34-ef56-gh78"; any other length returns the original input unchanged, not the
    // stripped form.
    if (normalizedKey.length() == 4 * KEY_LENGTH)
    {
      result = normalizedKey.substring(0, KEY_LENGTH) + "-"
          + normalizedKey.substring(KEY_LENGTH, 2 * KEY_LENGTH) + "-"
          + normalizedKey.substring(2 * KEY_LENGTH, 3 * KEY_LENGTH) + "-"
          + normalizedKey.substring(3 * KEY_LENGTH, 4 * KEY_LENGTH);
    } else if (normalizedKey.length() == 6 * KEY_LENGTH)
    {
      result = normalizedKey.substring(0, KEY_LENGTH) + "-"
          + normalizedKey.substring(KEY_LENGTH, 2 * KEY_LENGTH) + "-"
          + normalizedKey.substring(2 * KEY_LENGTH, 3 * KEY_LENGTH) + "-"
          + normalizedKey.substring(3 * KEY_LENGTH, 4 * KEY_LENGTH) + "-"
          + normalizedKey.substring(4 * KEY_LENGTH, 5 * KEY_LENGTH) + "-"
          + normalizedKey.substring(5 * KEY_LENGTH, 6 * KEY_LENGTH);
    }
    return result;
  }

  /**
   * Returns a decoder for the file's key pair, or null for a missing file, a missing entry, a bad
   * number or a read failure; on success modulus and privateExponent keep the parsed values.
   */
  public RsaDecoder loadKeyPair(String fileName)
  {
    int error = RESULT_OK;
    try
    {
      File keyFile = new File(fileName);
      FileInputStream fstream = new FileInputStream(keyFile);
      Properties keyPairParameters = new Properties();
      keyPairParameters.load(fstream);

      String publicModulus = keyPairParameters.getProperty("public.modulus");
      String privateExponent = keyPairParameters
          .getProperty("private.exponent");

      if ((publicModulus == null) || (privateExponent == null))
      {
        error = ERROR_MISSING_KEY;
      }

      if (error != RESULT_OK)
      {
        return null;
      }

      try
      {

        this.modulus = new BigInteger(publicModulus);
        this.privateExponent = new BigInteger(privateExponent);
        RsaDecoder decoder = new RsaDecoder(this.modulus, this.privateExponent);
        return decoder;
      } catch (NumberFormatException e)
      {
        error = ERROR_MISSING_KEY;
        return null;
      } catch (Exception e)
      {
        error = ERROR_UNKNOWN;
        return null;
      }
    }
    catch (FileNotFoundException e)
    {
      error = ERROR_FILE_NOT_FOUND;
      return null;
    }
    catch (IOException e)
    {
      error = ERROR_IO;
      return null;
    }
    catch (Exception e)
    {
      error = ERROR_UNKNOWN;
    }

    return null;
  }

  public static void main(String[] args)
  {
    int error = RESULT_OK;
    String fieldStr;
    String str1;
    String str2;

    LicenseSigner signer = new LicenseSigner();

    // Expects exactly two arguments, the key file path and an encoded license; with any other
    // count nothing is printed.
    if (args.length == 2)
    {
      RsaDecoder decoder = signer.loadKeyPair(args[0]);
      if (decoder != null)
      {
        String result = decoder.decode(args[1]);

        // The decoded text must hold at least three '|'-separated fields, in the order signLicense
        // wrote them.
        String[] splitted = result.split("\\|");

        fieldStr = splitted[0];
        str1 = splitted[1];
        str2 = splitted[2];

        // The normalized key also replaces splitted[0], so the printed first field is the
        // regrouped form.
        fieldStr = signer.normalizeKey(fieldStr);
        splitted[0] = fieldStr;

        // The output line lists the three fields, each followed by a comma, then the new
        // signature: a decoded "k|s|e" prints "k,s,e," followed by the encoding of "e|s|k".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 3; i++)
        {
          buffer.append(splitted[i]);
          buffer.append(',');
        }
        // the fields are signed in reverse order
        buffer.append(signer.signLicense(str2, str1, fieldStr, args[0]));
        buffer.append('\n');
        System.out.print(buffer.toString());
      }
    }
  }
}
