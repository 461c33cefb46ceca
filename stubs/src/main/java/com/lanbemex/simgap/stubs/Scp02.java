package com.lanbemex.simgap.stubs;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in (part of the simulated SIM card, a device): the card side of one GlobalPlatform SCP02
 * secure channel session on a logical channel, with i = 55 (three keys, C-MAC on the modified
 * APDU, ICV encrypted, card challenge as a MAC over the selected AID). Written from the GP card
 * specification's definitions: session keys are 3DES-CBC over constant || sequence counter, the
 * cryptograms are full 3DES MACs, the C-MAC is the ISO 9797-1 algorithm 3 MAC.
 */
final class Scp02
{
  /** The card's default key set (ENC = MAC = DEK; this card uses ENC and MAC only). */
  static final byte[] DEFAULT_KEY = {0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F};

  private final byte[] _kEnc;
  private final byte[] _kMac;

  private byte[] _sEnc;
  private byte[] _sMac;
  private byte[] _hostChallenge;
  private byte[] _seq;
  private byte[] _cardChallenge;
  private byte[] _lastMac;
  private boolean _initialized = false;
  /** -1 before EXTERNAL AUTHENTICATE, then its P1: 00 none, 01 C-MAC, 03 C-DECRYPTION and C-MAC. */
  private int _level = -1;

  Scp02(byte[] kEnc, byte[] kMac)
  {
    _kEnc = kEnc;
    _kMac = kMac;
  }

  boolean isAuthenticated()
  {
    return _level >= 0;
  }

  boolean needsMac()
  {
    return _level > 0;
  }

  void close()
  {
    _initialized = false;
    _level = -1;
  }

  /**
   * INITIALIZE UPDATE: returns key diversification data (10), key version, SCP 02, sequence
   * counter (2), card challenge (6), card cryptogram (8).
   */
  byte[] initializeUpdate(byte[] hostChallenge, int counter, byte[] aid, byte[] keyDivData, int kvn)
  {
    close();
    _hostChallenge = hostChallenge.clone();
    _seq = new byte[] {(byte) (counter >> 8), (byte) counter};
    _sEnc = derive(_kEnc, 0x0182);
    _sMac = derive(_kMac, 0x0101);
    _cardChallenge = Arrays.copyOf(retailMac(_sMac, new byte[8], aid), 6);
    byte[] cryptogram = fullMac(_sEnc, cat(_hostChallenge, _seq, _cardChallenge));
    _initialized = true;
    return cat(keyDivData, new byte[] {(byte) kvn, 0x02}, _seq, _cardChallenge, cryptogram);
  }

  /** EXTERNAL AUTHENTICATE, CLA INS P1 P2 Lc host cryptogram C-MAC: returns the status word. */
  int externalAuthenticate(byte[] apdu)
  {
    if (!_initialized)
      return 0x6985;
    _initialized = false;
    if (apdu.length < 21 || (apdu[4] & 0xFF) != 16 || (apdu[0] & 0x04) == 0)
      return 0x6982;
    int level = apdu[2] & 0xFF;
    if (level != 0x00 && level != 0x01 && level != 0x03)
      return 0x6A86;
    byte[] mac = Arrays.copyOfRange(apdu, 13, 21);
    if (!Arrays.equals(mac, retailMac(_sMac, new byte[8], Arrays.copyOf(apdu, 13))))
      return 0x6982;
    byte[] expected = fullMac(_sEnc, cat(_seq, _cardChallenge, _hostChallenge));
    if (!Arrays.equals(expected, Arrays.copyOfRange(apdu, 5, 13)))
      return 0x6300;
    _lastMac = mac;
    _level = level;
    return 0x9000;
  }

  /**
   * Checks and strips the C-MAC (and deciphers the data at level 03) of a command whose CLA has
   * the secure messaging bit: returns the plain command, or null when it does not verify, which
   * ends the session.
   */
  byte[] unwrap(byte[] apdu)
  {
    int lc = apdu.length > 4 ? apdu[4] & 0xFF : 0;
    if (!needsMac() || lc < 8 || apdu.length < 5 + lc)
    {
      close();
      return null;
    }
    byte[] mac = Arrays.copyOfRange(apdu, 5 + lc - 8, 5 + lc);
    byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc - 8);
    if (_level == 0x03 && data.length > 0)
    {
      // The host MACs the plain command, then enciphers its data field.
      data = (data.length % 8 == 0) ? crypt(Cipher.DECRYPT_MODE, "DESede/CBC/NoPadding", key24(_sEnc), new byte[8], data) : new byte[1];
      int n = data.length - 1;
      while (n > 0 && data[n] == 0)
        n--;
      data = Arrays.copyOf(data, n);
    }
    byte[] head = {apdu[0], apdu[1], apdu[2], apdu[3], (byte) (data.length + 8)};
    byte[] icv = crypt("DES/ECB/NoPadding", Arrays.copyOf(_sMac, 8), null, _lastMac);
    if (!Arrays.equals(mac, retailMac(_sMac, icv, cat(head, data))))
    {
      close();
      return null;
    }
    _lastMac = mac;
    head[0] &= ~0x04;
    head[4] = (byte) data.length;
    return cat(head, data, Arrays.copyOfRange(apdu, 5 + lc, apdu.length));
  }

  private byte[] derive(byte[] key, int constant)
  {
    byte[] d = new byte[16];
    d[0] = (byte) (constant >> 8);
    d[1] = (byte) constant;
    d[2] = _seq[0];
    d[3] = _seq[1];
    return crypt("DESede/CBC/NoPadding", key24(key), new byte[8], d);
  }

  /** ISO 9797-1 padding method 2: 80 then zeros up to a multiple of 8. */
  private static byte[] pad(byte[] data)
  {
    byte[] p = Arrays.copyOf(data, (data.length + 8) & ~7);
    p[data.length] = (byte) 0x80;
    return p;
  }

  /** Full triple DES MAC: the last block of 3DES-CBC with a zero ICV. */
  static byte[] fullMac(byte[] key16, byte[] data)
  {
    byte[] c = crypt("DESede/CBC/NoPadding", key24(key16), new byte[8], pad(data));
    return Arrays.copyOfRange(c, c.length - 8, c.length);
  }

  /** ISO 9797-1 MAC algorithm 3: single DES CBC with K1, the last block with 3DES K1 K2. */
  static byte[] retailMac(byte[] key16, byte[] icv, byte[] data)
  {
    byte[] p = pad(data);
    byte[] h = icv.clone();
    byte[] k1 = Arrays.copyOf(key16, 8);
    for (int off = 0; off < p.length; off += 8)
    {
      for (int i = 0; i < 8; i++)
        h[i] ^= p[off + i];
      if (off + 8 < p.length)
        h = crypt("DES/ECB/NoPadding", k1, null, h);
      else
        h = crypt("DESede/ECB/NoPadding", key24(key16), null, h);
    }
    return h;
  }

  private static byte[] key24(byte[] key16)
  {
    byte[] k = Arrays.copyOf(key16, 24);
    System.arraycopy(key16, 0, k, 16, 8);
    return k;
  }

  private static byte[] crypt(String transformation, byte[] key, byte[] iv, byte[] data)
  {
    return crypt(Cipher.ENCRYPT_MODE, transformation, key, iv, data);
  }

  private static byte[] crypt(int mode, String transformation, byte[] key, byte[] iv, byte[] data)
  {
    try
    {
      Cipher c = Cipher.getInstance(transformation);
      SecretKeySpec k = new SecretKeySpec(key, transformation.startsWith("DESede") ? "DESede" : "DES");
      if (iv == null)
        c.init(mode, k);
      else
        c.init(mode, k, new IvParameterSpec(iv));
      return c.doFinal(data);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  static byte[] cat(byte[]... parts)
  {
    int n = 0;
    for (byte[] p : parts)
      n += p.length;
    byte[] r = new byte[n];
    n = 0;
    for (byte[] p : parts)
    {
      System.arraycopy(p, 0, r, n, p.length);
      n += p.length;
    }
    return r;
  }
}
