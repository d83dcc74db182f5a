/*
 * Builds, saves and loads a table of three-way action mixes keyed by a pair of strings, plus
 * per-player preflop hand ranges. putStrategy turns the two strings into ids through two
 * StringTables and combines them into one long key; pure mixes are kept as shared constants and
 * mixed ones as a packed short. save and load run the two index tables, the strategy map and the
 * bucket map through gzip and a DES cipher, in a fixed order that both sides must follow.
 * buildCache reads text entries from a zip, fills one store, writes it out and reads it back.
 */
package com.velravik.desktop.ai;

import com.biotools.meerkat.Card;
import com.velravik.desktop.core.analysis.HandRange;
import com.velravik.desktop.holdem.strategy.ActionMix;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.StringTable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class StrategyStore
{
  /**
   * Both save and load use this key, so a file only reads back with the same key.
   */
  private SecretKeySpec cipherKey = new SecretKeySpec("CHANGEME".getBytes(), "DES");

  /**
   * Multiplier that keeps first-index ids apart from second-index ids inside one long key.
   */
  private static final long keyStride = 624000L;

  private static final String PREFLOP_BUCKETS_KEY = "preflop_buckets";
  private static final ActionMix PURE_FIRST = new ActionMix(1.0D, 0.0D, 0.0D);
  private static final ActionMix PURE_SECOND = new ActionMix(0.0D, 1.0D, 0.0D);
  private static final ActionMix PURE_THIRD = new ActionMix(0.0D, 0.0D, 1.0D);
  /**
   * Values are Long keys mapped to either one of the three shared pure constants or a Short from
   * encodeMix; lookupStrategy turns both back into an ActionMix.
   */
  private HashMap strategies = new HashMap();

  /**
   * The ids these tables hand out are baked into the strategy keys, so both tables are saved and
   * restored along with the strategies.
   */
  private StringTable firstIndex = new StringTable();
  private StringTable secondIndex = new StringTable();

  /**
   * Keys are a player digit followed by a name, as built by putBuckets.
   */
  private HashMap preflopBuckets = new HashMap();

  /**
   * Counts every put, overwrites included, so comparing it with strategies.size() shows how many
   * keys repeated.
   */
  int entryCount = 0;

  // Packs the first two probabilities into one byte each; the third is implied.
  public static short encodeMix(ActionMix mix)
  {
    mix.normalize();
    byte firstByte = (byte)(mix.getFirst() * 256.0D - 128.0D);
    byte secondByte = (byte)(mix.getSecond() * 256.0D - 128.0D);
    // Example: first 0.5 gives byte 0, second 0.25 gives byte -64, shifted up as 192, so the short
    // is 192*256 = 49152, which as a short is -16384.
    return (short)(((secondByte >= 0 ? secondByte : secondByte + 256) << 8) + (firstByte >= 0 ? firstByte : firstByte + 256));
  }

  public static ActionMix decodeMix(short packed)
  {
    byte firstByte = (byte)(packed & 0xFF);
    // For -16384 the shift gives -64, masked to 192, read back as byte -64, so second becomes
    // 64/256 = 0.25 and first 128/256 = 0.5.
    byte secondByte = (byte)(packed >> 8 & 0xFF);

    double first = (firstByte + 128.0D) / 256.0D;
    double second = (secondByte + 128.0D) / 256.0D;
    // Each of the first two probabilities comes back only to the nearest 1/256, and the third
    // absorbs what is left.
    return new ActionMix(first, second, 1.0D - (first + second));
  }

  public void putStrategy(String sequence, String secondKey, ActionMix mix)
  {
    // Pure mixes go in as the shared constants so that writeStrategies can spot them by identity
    // and write a single tag byte.
    if (mix.isPureFirst()) {
      this.strategies.put(makeKey(sequence, secondKey), PURE_FIRST);
    }
    else if (mix.isPureSecond()) {
      this.strategies.put(makeKey(sequence, secondKey), PURE_SECOND);
    }
    else if (mix.isPureThird()) {
      this.strategies.put(makeKey(sequence, secondKey), PURE_THIRD);
    }
    else {
      this.strategies.put(makeKey(sequence, secondKey), new Short(encodeMix(mix)));
    }

    this.entryCount += 1;
  }

  public ActionMix getStrategy(String sequence, String secondKey) {
    return lookupStrategy(makeKey(sequence, secondKey));
  }

  public ActionMix lookupStrategy(Long key) {
    Object entry = this.strategies.get(key);
    if (entry == null)
    {
      System.err.println("STRAT PROB: Couldn't find strat entry");
      // A missing key is reported and treated as a pure second action, not as an error.
      return PURE_SECOND;
    }

    // The pure constants are returned as is, so changing the returned object would change every
    // entry that shares it.
    if ((entry instanceof ActionMix)) {
      return (ActionMix)entry;
    }
    return decodeMix(((Short)entry).shortValue());
  }

  public void save(String path)
  {
    try
    {
      // Bytes pass through DataOutputStream, then gzip, then the cipher, then the file; load must
      // stack the same layers in the reverse order.
      DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new CipherOutputStream(new BufferedOutputStream(new FileOutputStream(path)), newEncryptCipher())));

      writeIndex(this.firstIndex, out);
      writeIndex(this.secondIndex, out);
      writeStrategies(out);
      writeBuckets(out);
      // Closing writes the gzip trailer and the cipher's last block; without it the file cannot be
      // read back.
      out.close();
    } catch (Exception e) {
      e.printStackTrace();
      // The assert only fires when assertions are enabled; otherwise the failure is just printed.
      assert (false);
    }
  }

  public void load(String path)
  {
    long startTime = System.currentTimeMillis();

    System.out.println("LOADING");
    try
    {
      DataInputStream in = new DataInputStream(new GZIPInputStream(new CipherInputStream(new BufferedInputStream(new FileInputStream(path)), newDecryptCipher())));

      // The read order must match the write order in save exactly, since the stream has no section
      // markers.
      readIndex(this.firstIndex, in);
      readIndex(this.secondIndex, in);
      readStrategies(in);
      readBuckets(in);
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
      // A failure leaves whatever was read before it in the maps.
      assert (false);
    }
    long endTime = System.currentTimeMillis();
    System.out.println("TIME = " + (endTime - startTime) / 1000.0D + " sec");
    System.out.println("NUM SEQS = " + this.strategies.size());
    System.runFinalization();
    System.gc();
    System.err.println("MEM: " + ImageLoader.memoryReport());
  }

  public void writeIndex(StringTable table, DataOutputStream out) throws IOException {
    Iterator names = table.keySet().iterator();
    out.writeInt(table.keySet().size());
    while (names.hasNext()) {
      String name = (String)names.next();

      out.writeUTF(name);
      out.writeInt(table.find(name));
    }
  }

  public void readIndex(StringTable table, DataInputStream in) throws IOException {
    int count = in.readInt();
    // setAt puts each name back at its saved id, so keys built later by makeKey match the loaded
    // strategy keys.
    for (int i = 0; i < count; i++)
      table.setAt(in.readUTF(), in.readInt());
  }

  // Pure mixes are written as a single tag byte; others as tag 3 plus three doubles.
  public void writeStrategies(DataOutputStream out) throws IOException
  {
    Iterator keys = this.strategies.keySet().iterator();

    out.writeInt(this.strategies.keySet().size());

    while (keys.hasNext()) {
      Long key = (Long)keys.next();
      out.writeLong(key.longValue());

      // lookupStrategy is used so that Short entries come back as decoded mixes, which then fall
      // through to tag 3.
      ActionMix mix = lookupStrategy(key);

      if (mix == PURE_FIRST) {
        out.writeByte(0);
      }
      else if (mix == PURE_SECOND) {
        out.writeByte(1);
      }
      else if (mix == PURE_THIRD) {
        out.writeByte(2);
      }
      else
      {
        // Mixed entries are written as full doubles, even though they are held only at 1/256
        // precision.
        out.writeByte(3);
        out.writeDouble(mix.getFirst());
        out.writeDouble(mix.getSecond());
        out.writeDouble(mix.getThird());
      }
    }
  }

  public void readStrategies(DataInputStream in)
    throws IOException
  {
    int count = in.readInt();

    for (int i = 0; i < count; i++) {
      Long key = new Long(in.readLong());
      int tag = in.readByte();

      if (tag == 0) {
        this.strategies.put(key, PURE_FIRST);
      }
      else if (tag == 1) {
        this.strategies.put(key, PURE_SECOND);
      }
      else if (tag == 2) {
        this.strategies.put(key, PURE_THIRD);
      }
      else if (tag == 3) {
        ActionMix mix = new ActionMix();
        mix.setFirst(in.readDouble());
        mix.setSecond(in.readDouble());
        mix.setThird(in.readDouble());

        // Tag 3 entries are packed back into a Short, so loaded mixes keep only 1/256 precision;
        // any other tag is read and skipped.
        this.strategies.put(key, new Short(encodeMix(mix)));
      }
    }
  }

  public void writeBuckets(DataOutputStream out)
    throws IOException
  {
    Iterator keys = this.preflopBuckets.keySet().iterator();

    out.writeInt(this.preflopBuckets.keySet().size());
    while (keys.hasNext()) {
      String key = (String)keys.next();
      out.writeUTF(key);

      HandRange range = (HandRange)this.preflopBuckets.get(key);

      // No length is written, so the reader must build HandRanges of the same size as these.
      for (int hand = 0; hand < range.size(); hand++) {
        out.writeDouble(range.get(hand));
      }
    }
  }

  public void readBuckets(DataInputStream in)
    throws IOException
  {
    int count = in.readInt();

    for (int i = 0; i < count; i++) {
      String key = in.readUTF();
      HandRange range = new HandRange();

      for (int hand = 0; hand < range.size(); hand++) {
        range.set(hand, in.readDouble());
      }

      this.preflopBuckets.put(key, range);
    }
  }

  private Integer internId(HashMap ids, String name) {
    Integer id = (Integer)ids.get(name);
    if (id == null) {
      // Ids start at 1, since each new name takes the current size plus one.
      id = new Integer(ids.size() + 1);
      ids.put(name, id);
    }

    return id;
  }

  // Combines the two string indices into a single map key.
  private Long makeKey(String sequence, String secondKey)
  {
    long firstId = this.firstIndex.indexOfOrAdd(sequence);
    long secondId = this.secondIndex.indexOfOrAdd(secondKey);
    // Example: first id 2 and second id 5 give 2*624000 + 5 = 1248005.
    return new Long(firstId * keyStride + secondId);
  }

  public void putBuckets(String name, HandRange[] playerRanges)
  {
    // Only the first two ranges are used, under keys "1"+name and "2"+name.
    this.preflopBuckets.put("1" + name, playerRanges[0]);
    this.preflopBuckets.put("2" + name, playerRanges[1]);
  }

  public HandRange getBucketsByKey(String key) {
    return (HandRange)this.preflopBuckets.get(key);
  }

  public HandRange getBuckets(int player) {
    // Example: player 1 looks up "1preflop_buckets", the key putBuckets builds for that name.
    return getBucketsByKey(player + PREFLOP_BUCKETS_KEY);
  }

  private Cipher newEncryptCipher()
  {
    try {
      Cipher cipher = Cipher.getInstance("DES");
      // Mode 1 is Cipher.ENCRYPT_MODE; the decrypt cipher below uses mode 2, DECRYPT_MODE.
      cipher.init(1, this.cipherKey);
      return cipher;
    } catch (Exception e) {
      e.printStackTrace();
    }return null;
  }

  private Cipher newDecryptCipher() {
    try {
      Cipher cipher = Cipher.getInstance("DES");
      cipher.init(2, this.cipherKey);
      return cipher;
    } catch (Exception e) {
      e.printStackTrace();
    }return null;
  }

  private BufferedReader openZipReader(String zipPath, String entryName)
  {
    try {
      ZipFile zip = new ZipFile(zipPath);
      ZipEntry entry = zip.getEntry(entryName);
      return new BufferedReader(new InputStreamReader(zip.getInputStream(entry)));
    } catch (IOException e) {
      e.printStackTrace();
    }return null;
  }

  private HandRange[] parseHandDistribution(String zipPath, String entryName)
    throws IOException
  {
    HandRange[] playerRanges = { new HandRange(), new HandRange() };
    BufferedReader reader = openZipReader(zipPath, entryName);
    // Expects lines of the form player digit, space, two two-character card codes, space, weight;
    // lines that do not match are skipped.
    Pattern linePattern = Pattern.compile("(\\d*?) (..)(..) (.*?)");
    String line = reader.readLine();

    while (line != null) {
      Matcher matcher = linePattern.matcher(line);

      if (matcher.matches()) {
        int player = Integer.parseInt(matcher.group(1));
        Card card1 = new Card(matcher.group(2));
        Card card2 = new Card(matcher.group(3));
        double weight = Double.parseDouble(matcher.group(4));

        // The player number is one-based, so 1 and 2 fill the first and second range.
        playerRanges[(player - 1)].setWeight(card1, card2, weight);
      }

      line = reader.readLine();
    }
    return playerRanges;
  }

  private void loadStrategyLines(String zipPath, String entryName, String preflopSequence) throws IOException
  {
    BufferedReader reader = openZipReader(zipPath, entryName);
    long startTime = System.currentTimeMillis();

    System.out.println("LOADING");
    // Expects lines like "seq:key:{a, b, c}", giving the three probabilities in order.
    Pattern linePattern = Pattern.compile("(.*?)\\:(.*?)\\:\\{(.*?), (.*?), (.*?)\\}");
    // One mix object is reused for every line, because putStrategy keeps only a shared constant or
    // a packed copy, never the object itself.
    ActionMix mix = new ActionMix();

    String line = reader.readLine();
    while (line != null) {
      Matcher matcher = linePattern.matcher(line);

      if (matcher.matches()) {
        mix.setFirst(Double.parseDouble(matcher.group(3)));
        mix.setSecond(Double.parseDouble(matcher.group(4)));
        mix.setThird(Double.parseDouble(matcher.group(5)));

        String sequence = matcher.group(1);
        if (preflopSequence != null) {
          // Example: with "Bc", the sequence "1kKb" becomes "1Bcb", which is then lowercased to
          // "1bcb".
          sequence = sequence.replaceFirst("1kK", "1" + preflopSequence).replaceFirst("2kK", "2" + preflopSequence);
        }

        putStrategy(sequence.toLowerCase(), matcher.group(2), mix);
      }

      line = reader.readLine();
    }
    long endTime = System.currentTimeMillis();
    System.out.println("TIME = " + (endTime - startTime) / 1000.0D + " sec");
    System.out.println("NUM SEQS = " + this.strategies.size() + "/" + this.entryCount);
  }

  public static void buildCache(String zipPath) {
    // Each name picks both a strategy entry and a hand distribution entry in the zip.
    String[] preflopSequences = { "Kk", "Bc", "BrC", "KbC", "KbRc", "BrRc", "BrRrC", "BrRrC", "KbRrC" };
    try
    {
      StrategyStore store = new StrategyStore();
      for (int i = 0; i < preflopSequences.length; i++) {
        store.loadStrategyLines(zipPath, "OPTI4." + preflopSequences[i], preflopSequences[i]);
        store.putBuckets(preflopSequences[i].toLowerCase(), store.parseHandDistribution(zipPath, "OPTI4.player_hand_dist." + preflopSequences[i]));

        System.runFinalization();
        System.gc();
        System.err.println("MEM: " + ImageLoader.memoryReport());
      }

      // The plain preflop entry is loaded with no sequence substitution.
      store.loadStrategyLines(zipPath, "OPTI4.preflop", null);

      store.putBuckets(PREFLOP_BUCKETS_KEY, store.parseHandDistribution(zipPath, "OPTI4.preflop_buckets"));

      store.save("opti.obj");

      long startTime = System.currentTimeMillis();
      // A fresh store reloads the saved file, which checks that it reads back and times the load.
      store = new StrategyStore();
      store.load("opti.obj");
      long endTime = System.currentTimeMillis();
      System.out.println("TIME = " + (endTime - startTime) / 1000.0D + " sec");
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
}
