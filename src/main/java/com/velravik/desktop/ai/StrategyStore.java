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
  private SecretKeySpec cipherKey = new SecretKeySpec("CHANGEME".getBytes(), "DES");

  private static final long keyStride = 624000L;

  private static final String PREFLOP_BUCKETS_KEY = "preflop_buckets";
  private static final ActionMix PURE_FIRST = new ActionMix(1.0D, 0.0D, 0.0D);
  private static final ActionMix PURE_SECOND = new ActionMix(0.0D, 1.0D, 0.0D);
  private static final ActionMix PURE_THIRD = new ActionMix(0.0D, 0.0D, 1.0D);
  private HashMap strategies = new HashMap();

  private StringTable firstIndex = new StringTable();
  private StringTable secondIndex = new StringTable();

  private HashMap preflopBuckets = new HashMap();

  int entryCount = 0;

  // Packs the first two probabilities into one byte each; the third is implied.
  public static short encodeMix(ActionMix paramActionMix)
  {
    paramActionMix.normalize();
    byte b1 = (byte)(int)(paramActionMix.getFirst() * 256.0D - 128.0D);
    byte b2 = (byte)(int)(paramActionMix.getSecond() * 256.0D - 128.0D);
    return (short)(((b2 >= 0 ? b2 : b2 + 256) << 8) + (b1 >= 0 ? b1 : b1 + 256));
  }

  public static ActionMix decodeMix(short paramShort)
  {
    byte b1 = (byte)(paramShort & 0xFF);
    byte b2 = (byte)(paramShort >> 8 & 0xFF);

    double d2 = (b1 + 128.0D) / 256.0D;
    double d3 = (b2 + 128.0D) / 256.0D;
    return new ActionMix(d2, d3, 1.0D - (d2 + d3));
  }

  public void putStrategy(String paramString1, String paramString2, ActionMix paramActionMix)
  {
    ActionMix localActionMix;
    if (paramActionMix.isPureFirst()) {
      localActionMix = PURE_FIRST;
      this.strategies.put(makeKey(paramString1, paramString2), localActionMix);
    }
    else if (paramActionMix.isPureSecond()) {
      localActionMix = PURE_SECOND;
      this.strategies.put(makeKey(paramString1, paramString2), localActionMix);
    }
    else if (paramActionMix.isPureThird()) {
      localActionMix = PURE_THIRD;
      this.strategies.put(makeKey(paramString1, paramString2), localActionMix);
    }
    else {
      this.strategies.put(makeKey(paramString1, paramString2), new Short(encodeMix(paramActionMix)));
    }

    this.entryCount += 1;
  }

  public ActionMix getStrategy(String paramString1, String paramString2) {
    return lookupStrategy(makeKey(paramString1, paramString2));
  }

  public ActionMix lookupStrategy(Long paramLong) {
    Object localObject = this.strategies.get(paramLong);
    if (localObject == null)
    {
      System.err.println("STRAT PROB: Couldn't find strat entry");
      return PURE_SECOND;
    }

    if ((localObject instanceof ActionMix)) {
      return (ActionMix)localObject;
    }
    return decodeMix(((Short)localObject).shortValue());
  }

  public void save(String paramString)
  {
    try
    {
      DataOutputStream localDataOutputStream = new DataOutputStream(new GZIPOutputStream(new CipherOutputStream(new BufferedOutputStream(new FileOutputStream(paramString)), newEncryptCipher())));

      writeIndex(this.firstIndex, localDataOutputStream);
      writeIndex(this.secondIndex, localDataOutputStream);
      writeStrategies(localDataOutputStream);
      writeBuckets(localDataOutputStream);
      localDataOutputStream.close();
    } catch (Exception localException) {
      localException.printStackTrace();
      assert (false);
    }
  }

  public void load(String paramString)
  {
    long l1 = System.currentTimeMillis();

    System.out.println("LOADING");
    try
    {
      DataInputStream localDataInputStream = new DataInputStream(new GZIPInputStream(new CipherInputStream(new BufferedInputStream(new FileInputStream(paramString)), newDecryptCipher())));

      readIndex(this.firstIndex, localDataInputStream);
      readIndex(this.secondIndex, localDataInputStream);
      readStrategies(localDataInputStream);
      readBuckets(localDataInputStream);
      localDataInputStream.close();
    } catch (Exception localException) {
      localException.printStackTrace();
      assert (false);
    }
    long l2 = System.currentTimeMillis();
    System.out.println("TIME = " + (l2 - l1) / 1000.0D + " sec");
    System.out.println("NUM SEQS = " + this.strategies.size());
    System.runFinalization();
    System.gc();
    System.err.println("MEM: " + ImageLoader.memoryReport());
  }

  public void writeIndex(StringTable paramStringTable, DataOutputStream paramDataOutputStream) throws IOException {
    Iterator localIterator = paramStringTable.keySet().iterator();
    paramDataOutputStream.writeInt(paramStringTable.keySet().size());
    while (localIterator.hasNext()) {
      String str = (String)localIterator.next();

      paramDataOutputStream.writeUTF(str);
      paramDataOutputStream.writeInt(paramStringTable.find(str));
    }
  }

  public void readIndex(StringTable paramStringTable, DataInputStream paramDataInputStream) throws IOException {
    int i = paramDataInputStream.readInt();
    for (int j = 0; j < i; j++)
      paramStringTable.setAt(paramDataInputStream.readUTF(), paramDataInputStream.readInt());
  }

  // Pure mixes are written as a single tag byte; others as tag 3 plus three doubles.
  public void writeStrategies(DataOutputStream paramDataOutputStream) throws IOException
  {
    Iterator localIterator = this.strategies.keySet().iterator();

    paramDataOutputStream.writeInt(this.strategies.keySet().size());

    while (localIterator.hasNext()) {
      Long localLong = (Long)localIterator.next();
      paramDataOutputStream.writeLong(localLong.longValue());

      ActionMix localActionMix = lookupStrategy(localLong);

      if (localActionMix == PURE_FIRST) {
        paramDataOutputStream.writeByte(0);
      }
      else if (localActionMix == PURE_SECOND) {
        paramDataOutputStream.writeByte(1);
      }
      else if (localActionMix == PURE_THIRD) {
        paramDataOutputStream.writeByte(2);
      }
      else
      {
        paramDataOutputStream.writeByte(3);
        paramDataOutputStream.writeDouble(localActionMix.getFirst());
        paramDataOutputStream.writeDouble(localActionMix.getSecond());
        paramDataOutputStream.writeDouble(localActionMix.getThird());
      }
    }
  }

  public void readStrategies(DataInputStream paramDataInputStream)
    throws IOException
  {
    int i = paramDataInputStream.readInt();

    for (int j = 0; j < i; j++) {
      Long localLong = new Long(paramDataInputStream.readLong());
      int k = paramDataInputStream.readByte();

      if (k == 0) {
        this.strategies.put(localLong, PURE_FIRST);
      }
      else if (k == 1) {
        this.strategies.put(localLong, PURE_SECOND);
      }
      else if (k == 2) {
        this.strategies.put(localLong, PURE_THIRD);
      }
      else if (k == 3) {
        ActionMix localActionMix = new ActionMix();
        localActionMix.setFirst(paramDataInputStream.readDouble());
        localActionMix.setSecond(paramDataInputStream.readDouble());
        localActionMix.setThird(paramDataInputStream.readDouble());

        this.strategies.put(localLong, new Short(encodeMix(localActionMix)));
      }
    }
  }

  public void writeBuckets(DataOutputStream paramDataOutputStream)
    throws IOException
  {
    Iterator localIterator = this.preflopBuckets.keySet().iterator();

    paramDataOutputStream.writeInt(this.preflopBuckets.keySet().size());
    while (localIterator.hasNext()) {
      String str = (String)localIterator.next();
      paramDataOutputStream.writeUTF(str);

      HandRange localHandRange = (HandRange)this.preflopBuckets.get(str);

      for (int i = 0; i < localHandRange.size(); i++) {
        paramDataOutputStream.writeDouble(localHandRange.get(i));
      }
    }
  }

  public void readBuckets(DataInputStream paramDataInputStream)
    throws IOException
  {
    int i = paramDataInputStream.readInt();

    for (int j = 0; j < i; j++) {
      String str = paramDataInputStream.readUTF();
      HandRange localHandRange = new HandRange();

      for (int k = 0; k < localHandRange.size(); k++) {
        localHandRange.set(k, paramDataInputStream.readDouble());
      }

      this.preflopBuckets.put(str, localHandRange);
    }
  }

  private Integer internId(HashMap paramHashMap, String paramString) {
    Integer localInteger = (Integer)paramHashMap.get(paramString);
    if (localInteger == null) {
      localInteger = new Integer(paramHashMap.size() + 1);
      paramHashMap.put(paramString, localInteger);
    }

    return localInteger;
  }

  // Combines the two string indices into a single map key.
  private Long makeKey(String paramString1, String paramString2)
  {
    long l1 = this.firstIndex.indexOfOrAdd(paramString1);
    long l2 = this.secondIndex.indexOfOrAdd(paramString2);
    return new Long(l1 * 624000L + l2);
  }

  public void putBuckets(String paramString, HandRange[] paramArrayOfHandRange)
  {
    this.preflopBuckets.put("1" + paramString, paramArrayOfHandRange[0]);
    this.preflopBuckets.put("2" + paramString, paramArrayOfHandRange[1]);
  }

  public HandRange getBucketsByKey(String paramString) {
    return (HandRange)this.preflopBuckets.get(paramString);
  }

  public HandRange getBuckets(int paramInt) {
    return getBucketsByKey(paramInt + "preflop_buckets");
  }

  private Cipher newEncryptCipher()
  {
    try {
      Cipher localCipher = Cipher.getInstance("DES");
      localCipher.init(1, this.cipherKey);
      return localCipher;
    } catch (Exception localException) {
      localException.printStackTrace();
    }return null;
  }

  private Cipher newDecryptCipher() {
    try {
      Cipher localCipher = Cipher.getInstance("DES");
      localCipher.init(2, this.cipherKey);
      return localCipher;
    } catch (Exception localException) {
      localException.printStackTrace();
    }return null;
  }

  private BufferedReader openZipReader(String paramString1, String paramString2)
  {
    try {
      ZipFile localZipFile = new ZipFile(paramString1);
      ZipEntry localZipEntry = localZipFile.getEntry(paramString2);
      BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localZipFile.getInputStream(localZipEntry)));
      return localBufferedReader;
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    }return null;
  }

  private HandRange[] parseHandDistribution(String paramString1, String paramString2)
    throws IOException
  {
    HandRange[] arrayOfHandRange = { new HandRange(), new HandRange() };
    BufferedReader localBufferedReader = openZipReader(paramString1, paramString2);
    Pattern localPattern = Pattern.compile("(\\d*?) (..)(..) (.*?)");
    String str = localBufferedReader.readLine();

    while (str != null) {
      Matcher localMatcher = localPattern.matcher(str);

      if (localMatcher.matches()) {
        int i = Integer.parseInt(localMatcher.group(1));
        Card localCard1 = new Card(localMatcher.group(2));
        Card localCard2 = new Card(localMatcher.group(3));
        double d1 = Double.parseDouble(localMatcher.group(4));

        arrayOfHandRange[(i - 1)].setWeight(localCard1, localCard2, d1);
      }

      str = localBufferedReader.readLine();
    }
    return arrayOfHandRange;
  }

  private void loadStrategyLines(String paramString1, String paramString2, String paramString3) throws IOException
  {
    BufferedReader localBufferedReader = openZipReader(paramString1, paramString2);
    long l1 = System.currentTimeMillis();

    System.out.println("LOADING");
    Pattern localPattern = Pattern.compile("(.*?)\\:(.*?)\\:\\{(.*?), (.*?), (.*?)\\}");
    ActionMix localActionMix = new ActionMix();

    String str = localBufferedReader.readLine();
    while (str != null) {
      Matcher localMatcher = localPattern.matcher(str);

      if (localMatcher.matches()) {
        localActionMix.setFirst(Double.parseDouble(localMatcher.group(3)));
        localActionMix.setSecond(Double.parseDouble(localMatcher.group(4)));
        localActionMix.setThird(Double.parseDouble(localMatcher.group(5)));

        String str2 = localMatcher.group(1);
        if (paramString3 != null) {
          str2 = str2.replaceFirst("1kK", "1" + paramString3).replaceFirst("2kK", "2" + paramString3);
        }

        putStrategy(str2.toLowerCase(), localMatcher.group(2), localActionMix);
      }

      str = localBufferedReader.readLine();
    }
    long l2 = System.currentTimeMillis();
    System.out.println("TIME = " + (l2 - l1) / 1000.0D + " sec");
    System.out.println("NUM SEQS = " + this.strategies.size() + "/" + this.entryCount);
  }

  public static void buildCache(String paramString) {
    String[] arrayOfString = { "Kk", "Bc", "BrC", "KbC", "KbRc", "BrRc", "BrRrC", "BrRrC", "KbRrC" };
    try
    {
      StrategyStore localStrategyStore = new StrategyStore();
      for (int i = 0; i < arrayOfString.length; i++) {
        localStrategyStore.loadStrategyLines(paramString, "OPTI4." + arrayOfString[i], arrayOfString[i]);
        localStrategyStore.putBuckets(arrayOfString[i].toLowerCase(), localStrategyStore.parseHandDistribution(paramString, "OPTI4.player_hand_dist." + arrayOfString[i]));

        System.runFinalization();
        System.gc();
        System.err.println("MEM: " + ImageLoader.memoryReport());
      }

      localStrategyStore.loadStrategyLines(paramString, "OPTI4.preflop", null);

      localStrategyStore.putBuckets("preflop_buckets", localStrategyStore.parseHandDistribution(paramString, "OPTI4.preflop_buckets"));

      localStrategyStore.save("opti.obj");

      long l1 = System.currentTimeMillis();
      localStrategyStore = new StrategyStore();
      localStrategyStore.load("opti.obj");
      long l2 = System.currentTimeMillis();
      System.out.println("TIME = " + (l2 - l1) / 1000.0D + " sec");
    }
    catch (IOException localIOException) {
      localIOException.printStackTrace();
    }
  }
}
