package com.lanbemex.simgap.utils;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHAKEDigest;

public class QCrypto {

	public static final int ADDRESS_TYPE_BTC_P2PKH = 0;

	public static final int ADDRESS_TYPE_BTC_P2SH = 5; // for pay-to-script-hash
														// address

	public static final int ADDRESS_TYPE_BTC_P2PKH_TESTNET = 111;

	public static final int ADDRESS_TYPE_BTC_P2SH_TESTNET = 196; // for
																	// pay-to-script-hash
																	// address

	public static final int ADDRESS_TYPE_ETH = 256;

	public static final String MAC_3DES_NOPADDING = "DESedeMAC64";

	public static final String MAC_3DES_ISO9797_M1 = "DESedeMAC64";

	public static final String MAC_3DES_ISO9797_M2 = "DESwithISO9797";

	public static final String MAC_3DES_ISO9797_M2_ALG3 = "ISO9797ALG3MAC";

	public static final String CIPHER_AES_ECB_NOPADDING = "AES/ECB/NoPadding";

	public static final String CIPHER_AES_CBC_NOPADDING = "AES/CBC/NoPadding";

	public static final String CIPHER_AES_ECB_PKCS5 = "AES/ECB/PKCS5Padding";

	public static final String CIPHER_AES_CBC_PKCS5 = "AES/CBC/PKCS5Padding";

	public static final String CIPHER_DES_ECB_NOPADDING = "DESede/ECB/NoPadding";

	public static final String CIPHER_DES_CBC_NOPADDING = "DESede/CBC/NoPadding";

	public static final String CIPHER_DES_ECB_PKCS5 = "DESede/ECB/PKCS5Padding";

	public static final String CIPHER_DES_CBC_PKCS5 = "DESede/CBC/PKCS5Padding";

	public static final String HMAC_SHA1 = "HmacSHA1";

	public static final String HMAC_SHA224 = "HmacSHA224";

	public static final String HMAC_SHA256 = "HmacSHA256";

	public static final String HMAC_SHA384 = "HmacSHA384";

	public static final String HMAC_SHA512 = "HmacSHA512";

	public static final String MD_MD5 = "MD5";

	public static final String MD_SHA1 = "SHA-1";

	public static final String MD_SHA224 = "SHA-224";

	public static final String MD_SHA256 = "SHA-256";

	public static final String MD_SHA384 = "SHA-384";

	public static final String MD_SHA512 = "SHA-512";

	public static final String SHA3_224 = "SHA3-224";

	public static final String SHA3_256 = "SHA3-256";

	public static final String SHA3_384 = "SHA3-384";

	public static final String SHA3_512 = "SHA3-512";

	public static final String SHAKE_128 = "SHAKE-128";

	public static final String SHAKE_256 = "SHAKE-128";

	public static final String KECCAK_224 = "KECCAK-224";

	public static final String KECCAK_228 = "KECCAK-228";

	public static final String KECCAK_256 = "KECCAK-256";

	public static final String KECCAK_384 = "KECCAK-384";

	public static final String KECCAK_512 = "KECCAK-512";

	public static final String CMAC_AES = "AESCMAC";

	public static final String CMAC_DES = "DESEDECMAC";

	public static Key mk3DES(byte[] k) {
		try {
			byte[] k24 = new byte[24];
			// The cases fall through on purpose. An 8-byte key is copied to offsets 8, 16 and 0,
			// so all three DES keys are equal. A 16-byte key K1K2 is copied to offset 16 and then
			// 0, giving K1K2K1. A 24-byte key is used as given. Any other length returns null.
			switch (k.length) {
			case 8:
				System.arraycopy(k, 0, k24, 8, 8);
			case 16:
				System.arraycopy(k, 0, k24, 16, 8);
			case 24:
				break;
			default:
				return null;
			}
			System.arraycopy(k, 0, k24, 0, k.length);
			return new SecretKeySpec(k24, "DESede");
		} catch (Throwable t) {
		}
		return null;
	}

	public static Key mkAES(byte[] k) {
		try {
			switch (k.length) {
			case 16:
			case 24:
			case 32:
				break;
			default:
				return null;
			}
			return SecretKeyFactory.getInstance("AES").generateSecret(new SecretKeySpec(k, "AES"));
		} catch (Throwable t) {
		}
		return null;
	}

	public static byte[] mac(Mac m, Key k, byte[] icv, byte[] data) {
		try {
			// Resetting first lets a shared Mac instance be reused. A null icv is replaced by
			// zeros of the MAC length.
			m.reset();
			if (icv == null)
				icv = new byte[m.getMacLength()];
			m.init(k, new IvParameterSpec(icv));
			return m.doFinal(data);
		} catch (Throwable t) {
		}
		return null;
	}

	public static byte[] mac(String algo, Key k, byte[] icv, byte[] data) {
		try {
			return mac(Mac.getInstance(algo), k, icv, data);
		} catch (Throwable t) {
		}
		return null;
	}

	public static byte[] encrypt(Cipher c, Key k, byte[] icv, byte[] data) {
		return cipher(c, Cipher.ENCRYPT_MODE, k, icv, data);
	}

	public static byte[] decrypt(Cipher c, Key k, byte[] icv, byte[] data) {
		return cipher(c, Cipher.DECRYPT_MODE, k, icv, data);
	}

	public static byte[] encrypt(String algo, Key k, byte[] icv, byte[] data) {
		return cipher(algo, Cipher.ENCRYPT_MODE, k, icv, data);
	}

	public static byte[] decrypt(String algo, Key k, byte[] icv, byte[] data) {
		return cipher(algo, Cipher.DECRYPT_MODE, k, icv, data);
	}

	public static byte[] cipher(Cipher c, int mode, Key k, byte[] icv, byte[] data) {
		try {
			// A null icv is replaced by a zero IV one block long.
			if (icv == null)
				icv = new byte[c.getBlockSize()];
			c.init(mode, k, new IvParameterSpec(icv));
			return c.doFinal(data);
		} catch (Throwable t) {
		}
		return null;
	}

	public static byte[] cipher(String algo, int mode, Key k, byte[] icv, byte[] data) {
		try {
			return cipher(Cipher.getInstance(algo), mode, k, icv, data);
		} catch (Throwable t) {
		}
		return null;
	}

	public static byte[] md(String algo, byte[] dat) {
		try {
			return MessageDigest.getInstance(algo).digest(dat);
		} catch (Throwable t) {
		}
		return null;
	}

	public static byte[] md(String algo, byte[] in, int offset, int length) {
		try {
			MessageDigest m = MessageDigest.getInstance(algo);
			m.update(in, offset, length);
			return m.digest();
		} catch (Throwable t) {
		}
		return null;
	}

	public static int md(String algo, byte[] in, byte[] out, int offset) {
		try {
			MessageDigest m = MessageDigest.getInstance(algo);
			m.update(in);
			// Writes the digest into out at offset and returns its length. If out has too little
			// room, or anything else fails, the result is -1.
			return m.digest(out, offset, out.length - offset);
		} catch (Throwable t) {
		}
		return -1;
	}

	public static int md(String algo, byte[] in, int offsetIn, int lengthIn, byte[] out, int offsetOut) {
		try {
			MessageDigest m = MessageDigest.getInstance(algo);
			m.update(in, offsetIn, lengthIn);
			return m.digest(out, offsetOut, out.length - offsetOut);
		} catch (Throwable t) {
		}
		return -1;
	}

	/**
	 * This is a CBC-MAC that returns the last ciphertext block. With no padding, data must be a
	 * multiple of 16 bytes, or doFinal throws and null is returned. A null icv means an all-zero
	 * IV.
	 */
	public static byte[] aesMac(Key k, byte[] icv, byte[] data) {
		try {
			Cipher c = Cipher.getInstance(CIPHER_AES_CBC_NOPADDING);
			if (icv == null)
				icv = new byte[16];
			c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(icv));

			data = c.doFinal(data);
			byte[] m = new byte[16];
			System.arraycopy(data, data.length - 16, m, 0, 16);
			return m;
		} catch (Throwable t) {
		}
		return null;
	}

	public static byte[] keccak(String algo, byte[] dat) {
		try {
			// These lookups need the BC provider to be registered, otherwise the result is null.
			return MessageDigest.getInstance(algo, "BC").digest(dat);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	public static byte[] sha3(String algo, byte[] dat) {
		try {
			return MessageDigest.getInstance(algo, "BC").digest(dat);
		} catch (Throwable t) {
		}
		return null;
	}

	public static byte[] ripemd160(byte[] dat) {
		try {
			return MessageDigest.getInstance("RIPEMD160", "BC").digest(dat);
		} catch (Throwable t) {
		}
		return null;
	}

	public static int ripemd160(byte[] in, int offsetIn, int lengthIn, byte[] out, int offsetOut) {
		try {
			MessageDigest m = MessageDigest.getInstance("RIPEMD160", "BC");
			m.update(in, offsetIn, lengthIn);
			return m.digest(out, offsetOut, out.length - offsetOut);
		} catch (Throwable t) {
		}
		return -1;
	}

	public static byte[] shake(String algo, int mdLength, byte[] dat) {
		try {
			SHAKEDigest m = null;
			if (algo.equals(SHAKE_128))
				m = new SHAKEDigest(128);
			else if (algo.equals(SHAKE_128))
				m = new SHAKEDigest(256);
			else
				return null;
			// A zero or negative mdLength selects the digest's default output size.
			if (mdLength <= 0)
				mdLength = m.getDigestSize();
			m.update(dat, 0, dat.length);
			byte[] md = new byte[mdLength];
			m.doFinal(md, 0, mdLength);
			return md;
		} catch (Throwable t) {
		}
		return null;
	}

	public static byte[] cmac(String algo, Key k, byte[] dat) {
		try {
			Mac m = Mac.getInstance(algo, "BC");
			m.init(k);
			return m.doFinal(dat);
		} catch (Throwable t) {
		}
		return null;
	}

	/**
	 * Shifts the whole array left by one bit, carrying each next byte's top bit into the low bit.
	 * The top bit of dat[0] is lost. For example, {0x01,0x80} becomes {0x03,0x00}. The input must
	 * hold at least one byte.
	 */
	public static byte[] SHL(byte[] dat) {
		byte r[] = new byte[dat.length];
		int i;
		for (i = 0; i < r.length - 1; i++) {
			r[i] = (byte) ((dat[i] << 1) | (dat[i + 1] < 0 ? 1 : 0));
		}
		r[i] = (byte) (dat[i] << 1);
		return r;
	}

	/**
	 * The length is taken from a, so b must be at least as long.
	 */
	public static byte[] XOR(byte[] a, byte[] b) {
		return XOR(a, 0, b, 0, a.length);
	}
	
	public static byte[] XOR(byte[] a, int ofsA, byte[] b, int ofsB, int length) {
		byte r[] = new byte[length];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) (a[ofsA++] ^ b[ofsB++]);
		return r;
	}

	private static final char[] BASE58_ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();

	private static final char BASE58_ENCODED_ZERO = BASE58_ALPHABET[0];

	private static final int[] BASE58_INDEXES = new int[128];

	static {
		// Characters outside the alphabet map to -1.
		for (int i = 0; i < BASE58_INDEXES.length; i++) {
			BASE58_INDEXES[i] = -1;
		}
		for (int i = 0; i < BASE58_ALPHABET.length; i++) {
			BASE58_INDEXES[BASE58_ALPHABET[i]] = i;
		}
	}

	/**
	 * Divides the big-endian number dat[offset..] of the given base by divisor in place and
	 * returns the remainder. For example, [0x01,0x00] in base 256 divided by 58 becomes
	 * [0x00,0x04] with remainder 24, because 256 = 4*58+24.
	 */
	private static byte _divmod(byte[] dat, int offset, int base, int divisor) {
		// this is just long division which accounts for the base of the input
		// digits
		int remainder = 0;
		for (int i = offset, max = dat.length; i < max; i++) {
			int digit = dat[i] & 0xFF;
			int temp = remainder * base + digit;
			dat[i] = (byte) (temp / divisor);
			remainder = temp % divisor;
		}
		return (byte) remainder;
	}

	public static String base58Encode(byte[] dat) {
		if (dat == null)
			return null;

		int max = dat.length;
		if (max == 0)
			return "";

		int zeros = 0;
		while (zeros < max && dat[zeros] == 0) {
			++zeros;
		}
		// Works on a copy because _divmod overwrites its input. Each leading zero byte later
		// becomes one '1' character.
		byte[] d = new byte[max];
		System.arraycopy(dat, 0, d, 0, max);
		// Twice the input length is enough room for the digits, which are filled from the right
		// end.
		char[] encoded = new char[max * 2];
		int o = encoded.length;
		for (int i = zeros; i < max;) {
			encoded[--o] = BASE58_ALPHABET[_divmod(d, i, 256, 58)];
			// Once the current leading byte has divided down to zero, the number has one fewer
			// significant byte, and the loop ends when none remain.
			if (d[i] == 0)
				++i;
		}

		max <<= 1;
		// Drops the '1' digits the division itself produced, so that only the counted zero bytes
		// are written back as leading '1's.
		while (o < max && encoded[o] == BASE58_ENCODED_ZERO)
			++o;

		while (zeros-- > 0)
			encoded[--o] = BASE58_ENCODED_ZERO;

		return new String(encoded, o, max - o);
	}

	public static byte[] base58Decode(String input) {
		if (input == null)
			return null;
		int max = input.length();
		if (max == 0)
			return new byte[0];

		byte[] d = new byte[max];
		byte[] bb = input.getBytes();
		for (int i = 0; i < max; ++i) {
			byte b = bb[i];
			// Non-ASCII bytes would index outside the 128-entry table, so they are rejected with
			// null.
			if (b < 0)
				return null;
			d[i] = (byte) BASE58_INDEXES[b];
		}

		int zeros = 0;
		while (zeros < max && d[zeros] == 0)
			++zeros;

		byte[] decoded = new byte[max];
		int o = decoded.length;
		for (int i = zeros; i < max;) {
			decoded[--o] = _divmod(d, i, 58, 256);
			if (d[i] == 0)
				++i;
		}
		while (o < max && decoded[o] == 0)
			++o;

		// Bytes before o in decoded are still zero, so copying from o - zeros restores one zero
		// byte for each leading '1'.
		d = new byte[max - o + zeros];
		System.arraycopy(decoded, o - zeros, d, 0, d.length);
		return d;
	}

	public static String eip55(String address) {
		address = address.toLowerCase();
		if (address.startsWith("0x"))
			address = address.substring(2);

		// The checksum hash is taken over the lowercase hex text without the 0x prefix, as ASCII
		// bytes.
		byte[] r = QCrypto.keccak(QCrypto.KECCAK_256, address.getBytes());
		char[] cc = new char[address.length()];
		System.arraycopy(address.toCharArray(), 0, cc, 0, cc.length);
		for (int i = 0; i < cc.length; ++i) {
			char c = cc[i];
			if (c >= '0' && c <= '9')
				continue;
			else if (c >= 'a' && c <= 'f') {
				// uppercase the letter when its hash nibble is above 7
				int x = (r[i >> 1] << ((i & 1) << 2)) & 0xF0;
				if (x > 0x7f)
					cc[i] -= 0x20;
			} else
				return null;
		}
		return "0x" + new String(cc);
	}

	public static byte[] hash160(byte[] dat) {
		return ripemd160(md(MD_SHA256, dat));
	}

	public static int hash160(byte[] dat, byte[] out, int offset) {
		// 32 is the SHA-256 output length fed to RIPEMD-160.
		return ripemd160(md(MD_SHA256, dat), 0, 32, out, offset);
	}

	public static byte[] hash256(byte[] dat) {
		return md(MD_SHA256, md(MD_SHA256, dat));
	}

	public static byte[] hash256(byte[] dat, int offset, int length) {
		return md(MD_SHA256, md(MD_SHA256, dat, offset, length));
	}

	public static String pubkey2Address(int type, byte[] pub) {

		int version_byte;
		byte[] m;

		switch (type) {
		case ADDRESS_TYPE_BTC_P2PKH: {
			version_byte = ADDRESS_TYPE_BTC_P2PKH;
			break;
		}
		case ADDRESS_TYPE_BTC_P2SH_TESTNET: {
			version_byte = ADDRESS_TYPE_BTC_P2SH_TESTNET;
			break;
		}
		case ADDRESS_TYPE_BTC_P2PKH_TESTNET: {
			version_byte = ADDRESS_TYPE_BTC_P2PKH_TESTNET;
			break;
		}
		case ADDRESS_TYPE_BTC_P2SH: {// support P2SH only p2sh(p2wpkh)
			version_byte = ADDRESS_TYPE_BTC_P2SH;
			break;
		}
		case ADDRESS_TYPE_ETH: {
			// The last 40 hex characters are the last 20 bytes of the Keccak-256 hash of pub.
			String s = Util.a2hex(QCrypto.keccak(QCrypto.KECCAK_256, pub));
			return QCrypto.eip55(s.substring(s.length() - 40));
		}
		default:
			return null;
		}

		// BTC address
		m = new byte[25];
		m[0] = (byte) version_byte;

		// perform HASH160 on the public key
		if (version_byte == ADDRESS_TYPE_BTC_P2PKH || version_byte == ADDRESS_TYPE_BTC_P2PKH_TESTNET) {
			QCrypto.hash160(pub, m, 1);
		} else {
			// m22 holds 0x00, 0x14 and the 20-byte HASH160 of pub. The script hash is HASH160 of
			// these 22 bytes.
			byte[] m22 = new byte[22];
			m22[1] = 0x14;
			QCrypto.hash160(pub, m22, 2);
			QCrypto.hash160(m22, m, 1);
		}

		// The checksum is the first 4 bytes of a double SHA-256 over the version byte and the
		// hash.
		byte[] mc = QCrypto.hash256(m, 0, 21);
		System.arraycopy(mc, 0, m, 21, 4);
		return QCrypto.base58Encode(m);
	}

}
