/*
 * process rejects short APDUs, checks class 80 and that Lc matches the data, then dispatches by
 * INS and P1 P2. create and derive share _wallets, where each wallet keeps the 64-byte HMAC-SHA512
 * of its seed, keyed with "Bitcoin seed". derive walks the five indexes: for an index with its top
 * bit set it hashes the private key, otherwise the compressed public key. Signing needs its calls
 * in order: context sets _signKey and a hash array of the given count, hashes fills slots, and
 * signatures reads them. Deleting any wallet clears that context. Slots in the P2 nibbles count
 * from 0, so with a count of 3, 80F4 01 02 takes 96 bytes.
 */
package com.lanbemex.simgap.stubs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Stand-in (part of the simulated SIM card, a device): the wallet applet that the wallet SDK
 * talks to, selected by its AID or reached through the hub's TAR envelope. It keeps HD wallets
 * (BIP32 on secp256k1) in card memory, each named by a 16-byte ID:
 * <ul>
 * <li>80F0 0000: the IDs, 16 bytes each; none gives 9000 alone.</li>
 * <li>80F1 0000: a new wallet from a random seed; 80F1 0001 + mnemonic: a wallet from the BIP39
 * seed (PBKDF2-HMAC-SHA512, salt "mnemonic", empty passphrase); 80F1 0101 + ID: delete. Create
 * answers the new ID. The ID is the first 16 bytes of SHA-256 over the master public key, so the
 * same mnemonic twice gives 6986, and a full card 6987.</li>
 * <li>80F3 0000 + ID + path (five 4-byte BIP32 indexes): the key along the path, uncompressed X
 * and Y (64 bytes) then the chain code (32 bytes).</li>
 * <li>80F4 00 00 + ID + path + count (1 to 10): the signing context; 80F4 01 xy + hashes: hashes
 * x to y (32 bytes each); 80F4 02 xy: the signatures of hashes x to y, each r, s (32 bytes each,
 * s low) and the recovery byte v (0 or 1), ECDSA with RFC 6979 k.</li>
 * </ul>
 * Unknown wallet: 6982; bad sizes or indexes: 6A84; no context or hash yet: 6985; wrong P1 P2:
 * 6A86. Every answer is complete, so GET RESPONSE finds nothing pending: 6985.
 */
public class WalletApplet implements CardApplet
{
  /** SmartCardUtils' LANBEMEX_AID, the AID an app passes to Wallet.openSEService. */
  public static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x18, 0x47, 0x50, 0x41, 0x43, 0x2D, 0x31};
  /** The TAR an app passes to Wallet.openSEService as "B00001". */
  public static final byte[] TAR = {(byte) 0xB0, 0x00, 0x01};

  private static final int MAX_WALLETS = 10;
  private static final int MAX_HASHES = 10;
  private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");

  /** Master key (32 bytes) then chain code (32 bytes), by ID in hex. */
  private final Map<String, byte[]> _wallets = new LinkedHashMap<String, byte[]>();
  private final SecureRandom _random = new SecureRandom();
  private BigInteger _signKey = null;
  private byte[][] _hashes = null;

  @Override
  public byte[] getAID()
  {
    return AID;
  }

  @Override
  public byte[] getTAR()
  {
    return TAR;
  }

  @Override
  public byte[] process(byte[] apdu)
  {
    if (apdu.length < 5)
      return sw(0x6700);
    int ins = apdu[1] & 0xFF;
    int p1 = apdu[2] & 0xFF;
    int p2 = apdu[3] & 0xFF;
    if (ins == 0xC0 || ins == 0xC1)
      return sw(0x6985);
    if ((apdu[0] & 0xFF) != 0x80)
      return sw(0x6E00);
    // A 5-byte command carries Le, not Lc: no data.
    byte[] data = apdu.length == 5 ? new byte[0] : Arrays.copyOfRange(apdu, 5, apdu.length);
    if (apdu.length > 5 && (apdu[4] & 0xFF) != data.length)
      return sw(0x6A84);
    switch (ins)
    {
      case 0xF0:
        return list();
      case 0xF1:
        if (p1 == 0 && p2 == 0)
          return create(randomSeed());
        if (p1 == 0 && p2 == 1)
          return data.length == 0 ? sw(0x6A84) : create(bip39Seed(data));
        if (p1 == 1 && p2 == 1)
          return delete(data);
        return sw(0x6A86);
      case 0xF3:
        return publicKey(data);
      case 0xF4:
        if (p1 == 0 && p2 == 0)
          return context(data);
        if (p1 == 1)
          return hashes(p2 >> 4, p2 & 0x0F, data);
        if (p1 == 2)
          return signatures(p2 >> 4, p2 & 0x0F);
        return sw(0x6A86);
      default:
        return sw(0x6D00);
    }
  }

  private byte[] list()
  {
    byte[] r = new byte[_wallets.size() * 16 + 2];
    int i = 0;
    for (String id : _wallets.keySet())
      System.arraycopy(hex(id), 0, r, 16 * i++, 16);
    return status(r, 0x9000);
  }

  private byte[] create(byte[] seed)
  {
    byte[] master = hmacSha512("Bitcoin seed".getBytes(StandardCharsets.US_ASCII), seed);
    byte[] id = Arrays.copyOf(sha256(point(master).getEncoded(true)), 16);
    String key = hex(id);
    if (_wallets.containsKey(key))
      return sw(0x6986);
    if (_wallets.size() >= MAX_WALLETS)
      return sw(0x6987);
    _wallets.put(key, master);
    return status(Arrays.copyOf(id, 18), 0x9000);
  }

  private byte[] delete(byte[] data)
  {
    if (data.length != 16)
      return sw(0x6A84);
    if (_wallets.remove(hex(data)) == null)
      return sw(0x6982);
    _signKey = null;
    _hashes = null;
    return sw(0x9000);
  }

  private byte[] publicKey(byte[] data)
  {
    if (data.length != 36)
      return sw(0x6A84);
    byte[] key = derive(data);
    if (key == null)
      return sw(0x6982);
    byte[] xy = point(key).getEncoded(false);
    byte[] r = new byte[64 + 32 + 2];
    System.arraycopy(xy, 1, r, 0, 64);
    System.arraycopy(key, 32, r, 64, 32);
    return status(r, 0x9000);
  }

  private byte[] context(byte[] data)
  {
    if (data.length != 37 || data[36] < 1 || data[36] > MAX_HASHES)
      return sw(0x6A84);
    byte[] key = derive(data);
    if (key == null)
      return sw(0x6982);
    _signKey = new BigInteger(1, Arrays.copyOf(key, 32));
    _hashes = new byte[data[36]][];
    return sw(0x9000);
  }

  private byte[] hashes(int first, int last, byte[] data)
  {
    if (_hashes == null)
      return sw(0x6985);
    if (first > last || last >= _hashes.length || data.length != (last - first + 1) * 32)
      return sw(0x6A84);
    for (int i = first; i <= last; i++)
      _hashes[i] = Arrays.copyOfRange(data, (i - first) * 32, (i - first + 1) * 32);
    return sw(0x9000);
  }

  private byte[] signatures(int first, int last)
  {
    if (_hashes == null)
      return sw(0x6985);
    if (first > last || last >= _hashes.length)
      return sw(0x6A84);
    byte[] r = new byte[(last - first + 1) * 65 + 2];
    for (int i = first; i <= last; i++)
    {
      if (_hashes[i] == null)
        return sw(0x6985);
      System.arraycopy(sign(_hashes[i]), 0, r, (i - first) * 65, 65);
    }
    return status(r, 0x9000);
  }

  /** ECDSA over the hash as given: r, s (low) and v, the parity of R's y flipped with s. */
  private byte[] sign(byte[] hash)
  {
    BigInteger n = CURVE.getN();
    BigInteger e = new BigInteger(1, hash);
    HMacDSAKCalculator kCalc = new HMacDSAKCalculator(new SHA256Digest());
    kCalc.init(n, _signKey, hash);
    while (true)
    {
      BigInteger k = kCalc.nextK();
      ECPoint p = CURVE.getG().multiply(k).normalize();
      BigInteger r = p.getAffineXCoord().toBigInteger().mod(n);
      BigInteger s = k.modInverse(n).multiply(e.add(_signKey.multiply(r))).mod(n);
      if (r.signum() == 0 || s.signum() == 0)
        continue;
      int v = p.getAffineYCoord().toBigInteger().testBit(0) ? 1 : 0;
      // R's x is below n on this curve except with negligible odds, so v needs no x bit.
      if (s.compareTo(n.shiftRight(1)) > 0)
      {
        s = n.subtract(s);
        v ^= 1;
      }
      byte[] sig = new byte[65];
      System.arraycopy(fixed(r), 0, sig, 0, 32);
      System.arraycopy(fixed(s), 0, sig, 32, 32);
      sig[64] = (byte) v;
      return sig;
    }
  }

  /** ID (16 bytes) then five 4-byte indexes: the key and chain code at the path, or null. */
  private byte[] derive(byte[] idPath)
  {
    byte[] key = _wallets.get(hex(Arrays.copyOf(idPath, 16)));
    if (key == null)
      return null;
    BigInteger n = CURVE.getN();
    for (int at = 16; at < 36; at += 4)
    {
      byte[] in = new byte[37];
      if ((idPath[at] & 0x80) != 0)
        System.arraycopy(key, 0, in, 1, 32);
      else
        System.arraycopy(point(key).getEncoded(true), 0, in, 0, 33);
      System.arraycopy(idPath, at, in, 33, 4);
      byte[] i = hmacSha512(Arrays.copyOfRange(key, 32, 64), in);
      BigInteger k = new BigInteger(1, Arrays.copyOf(i, 32)).add(new BigInteger(1, Arrays.copyOf(key, 32))).mod(n);
      key = new byte[64];
      System.arraycopy(fixed(k), 0, key, 0, 32);
      System.arraycopy(i, 32, key, 32, 32);
    }
    return key;
  }

  private byte[] randomSeed()
  {
    byte[] seed = new byte[64];
    _random.nextBytes(seed);
    return seed;
  }

  private static byte[] bip39Seed(byte[] mnemonic)
  {
    String words = Normalizer.normalize(new String(mnemonic, StandardCharsets.UTF_8), Normalizer.Form.NFKD);
    PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA512Digest());
    gen.init(words.getBytes(StandardCharsets.UTF_8), "mnemonic".getBytes(StandardCharsets.UTF_8), 2048);
    return ((KeyParameter) gen.generateDerivedMacParameters(512)).getKey();
  }

  private static ECPoint point(byte[] key)
  {
    return CURVE.getG().multiply(new BigInteger(1, Arrays.copyOf(key, 32))).normalize();
  }

  private static byte[] hmacSha512(byte[] key, byte[] data)
  {
    HMac mac = new HMac(new SHA512Digest());
    mac.init(new KeyParameter(key));
    mac.update(data, 0, data.length);
    byte[] out = new byte[64];
    mac.doFinal(out, 0);
    return out;
  }

  private static byte[] sha256(byte[] data)
  {
    try
    {
      return MessageDigest.getInstance("SHA-256").digest(data);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] fixed(BigInteger v)
  {
    byte[] b = v.toByteArray();
    byte[] r = new byte[32];
    int len = Math.min(b.length, 32);
    System.arraycopy(b, b.length - len, r, 32 - len, len);
    return r;
  }

  /** Puts the status word into the last two bytes of r. */
  private static byte[] status(byte[] r, int sw)
  {
    r[r.length - 2] = (byte) (sw >> 8);
    r[r.length - 1] = (byte) sw;
    return r;
  }

  private static byte[] sw(int sw)
  {
    return status(new byte[2], sw);
  }

  private static String hex(byte[] b)
  {
    StringBuilder s = new StringBuilder();
    for (byte x : b)
      s.append(String.format("%02X", x & 0xFF));
    return s.toString();
  }

  private static byte[] hex(String s)
  {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }
}
