/*
 * Provides Bouncy Castle hashing, symmetric ciphers and MACs through the JCA, and builds on them
 * Base58 coding, EIP-55 checksummed hex and Bitcoin or Ethereum addresses from a public key. Every
 * getInstance call names the one shared provider object _BC, so the provider never has to be
 * registered globally. Most methods catch any Throwable and return null, or -1 when writing into a
 * caller's buffer, instead of throwing. pubkey2Address is the longest path: for Bitcoin it chains
 * SHA-256 and RIPEMD-160 through hash160, appends a double SHA-256 checksum from hash256 and ends
 * in base58Encode; for Ethereum it goes from keccak to eip55.
 */
package com.lanbemex.simgap.utils;

import java.security.Key;
import java.security.MessageDigest;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHAKEDigest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class QCrypto {
	/**
	 * Bitcoin version bytes, written as the first byte of the address; ADDRESS_TYPE_ETH is 256,
	 * outside the byte range, so it cannot clash with any of them.
	 */
	public static final int ADDRESS_TYPE_BTC_P2PKH = 0;
	public static final int ADDRESS_TYPE_BTC_P2SH = 5;
	public static final int ADDRESS_TYPE_BTC_P2PKH_TESTNET = 111;
	public static final int ADDRESS_TYPE_BTC_P2SH_TESTNET = 196;

	public static final int ADDRESS_TYPE_ETH = 256;

	public static final String MAC_3DES_NOPADDING = "DESedeMAC64";
	public static final String MAC_3DES_ISO9797_M1 = "DESedeMAC64";
	public static final String MAC_3DES_ISO9797_M2 = "DESEDEMAC64WITHISO7816-4PADDING";
	public static final String MAC_3DES_ISO9797_M2_ALG3 = "ISO9797ALG3WITHISO7816-4PADDING";
	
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


	// SHA3
	public static final String SHA3_224 = "SHA3-224";
	public static final String SHA3_256 = "SHA3-256";
	public static final String SHA3_384 = "SHA3-384";
	public static final String SHA3_512 = "SHA3-512";

	// SHAKE
	public static final String SHAKE_128 = "SHAKE-128";
	public static final String SHAKE_256 = "SHAKE-256";

	// KECCAK
	public static final String KECCAK_224 = "KECCAK-224";
	public static final String KECCAK_228 = "KECCAK-288";
	public static final String KECCAK_256 = "KECCAK-256";
	public static final String KECCAK_384 = "KECCAK-384";
	public static final String KECCAK_512 = "KECCAK-512";

	public static final String CMAC_AES = "AESCMAC";
	public static final String CMAC_DES = "DESEDECMAC";

	/**
	 * A single provider instance shared by every lookup in the class.
	 */
	private static Provider _BC = new BouncyCastleProvider();

	/**
	 * Builds a 24-byte triple-DES key through the switch fallthrough: 8 bytes are copied into K2
	 * and then fall into the K3 copy, while 16 bytes fill only K3. For example, a 16-byte K1K2
	 * becomes K1K2K1. Other lengths give null, and so does a null key, through the catch.
	 */
	public static Key mk3DES(byte[] key) {
		try {
			byte[] tk = new byte[24];
			switch (key.length) {
			case 8:
				System.arraycopy(key, 0, tk, 8, 8); // K2 = K1
			case 16:
				System.arraycopy(key, 0, tk, 16, 8); // K3 = K1
				break;
			case 24:
				break;
			default:
				return null;
			}

			// Runs after the switch so the caller's bytes always sit at the front; with 8 bytes
			// all three parts are equal.
			System.arraycopy(key, 0, tk, 0, key.length);
			return new SecretKeySpec(tk, "DESede");
		} catch (Throwable tr) {
			return null;
		}
	}

	public static Key mkAES(byte[] key) {
		try {
			int dl = key.length;
			// Only 128-, 192- and 256-bit AES keys are accepted; any other length gives null
			// without consulting the factory.
			if (dl == 16 || dl == 24 || dl == 32) {
				SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", _BC);
				return factory.generateSecret(new SecretKeySpec(key, "AES"));
			}

			return null;
		} catch (Throwable tr) {
			return null;
		}
	}

	public static byte[] mac(Mac mac, Key key, byte[] iv, byte[] input) {
		try {
			// Clears any partial state left from an earlier use of the same Mac object before it
			// is initialised again.
			mac.reset();

			// A null IV leaves the engine's own start, all zero for the block cipher MACs; HMAC
			// takes no IV.
			if (iv == null)
				mac.init(key);
			else
				mac.init(key, new IvParameterSpec(iv));
			return mac.doFinal(input);
		} catch (Throwable tr) {
			return null;
		}
	}

	public static byte[] mac(String macStr, Key key, byte[] iv, byte[] input) {
		try {
			// A fresh Mac from _BC, so nothing is shared between calls.
			Mac mac = Mac.getInstance(macStr, _BC);
			return mac(mac, key, iv, input);
		} catch (Throwable tr) {
			return null;
		}
	}

	public static byte[] encrypt(Cipher cipher, Key key, byte[] iv, byte[] input) {
		return cipher(cipher, Cipher.ENCRYPT_MODE, key, iv, input);
	}

	public static byte[] decrypt(Cipher cipher, Key key, byte[] iv, byte[] input) {
		return cipher(cipher, Cipher.DECRYPT_MODE, key, iv, input);
	}

	public static byte[] encrypt(String cipherStr, Key key, byte[] iv, byte[] input) {
		return cipher(cipherStr, Cipher.ENCRYPT_MODE, key, iv, input);
	}

	public static byte[] decrypt(String cipherStr, Key key, byte[] iv, byte[] input) {
		return cipher(cipherStr, Cipher.DECRYPT_MODE, key, iv, input);
	}

	/**
	 * Works on a caller-supplied Cipher, so its provider is whatever created it; init fully resets
	 * the object, which lets one instance be reused.
	 */
	public static byte[] cipher(Cipher cipher, int mode, Key key, byte[] iv, byte[] input) {
		try {
			// Any transformation without ECB in its name gets an IV, and a null one becomes a zero
			// block of the cipher's block size, 16 bytes for AES and 8 for DESede; ECB is
			// initialised without one because init rejects an IV there.
			if (cipher.getAlgorithm().indexOf("ECB") < 0) {
				if (iv == null)
					iv = new byte[cipher.getBlockSize()];

				cipher.init(mode, key, new IvParameterSpec(iv));
			} else {
				cipher.init(mode, key);
			}

			// NoPadding transformations need input that is a multiple of the block size;
			// otherwise, or on bad padding during decryption, doFinal throws and null comes back.
			return cipher.doFinal(input);
		} catch (Throwable tr) {
			return null;
		}
	}

	public static byte[] cipher(String cipherStr, int mode, Key key, byte[] iv, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance(cipherStr, _BC);
			return cipher(cipher, mode, key, iv, input);
		} catch (Throwable tr) {
			return null;
		}
	}

	public static byte[] md(String algo, byte[] input) {
		try {
			MessageDigest md = MessageDigest.getInstance(algo, _BC);
			return md.digest(input);
		} catch (Throwable tr) {
			return null;
		}
	}

	/**
	 * Hashes only input[offset, offset+length).
	 */
	public static byte[] md(String algo, byte[] input, int offset, int length) {
		try {
			MessageDigest md = MessageDigest.getInstance(algo, _BC);
			md.update(input, offset, length);
			return md.digest();
		} catch (Throwable tr) {
			return null;
		}
	}

	/**
	 * Writes the digest into output at offset and returns its length, for example 32 for SHA-256;
	 * if fewer bytes than that remain after offset, digest throws and -1 is returned.
	 */
	public static int md(String algo, byte[] input, byte[] output, int offset) {
		try {
			MessageDigest md = MessageDigest.getInstance(algo, _BC);
			md.update(input);
			return md.digest(output, offset, output.length - offset);
		} catch (Throwable tr) {
			return -1;
		}    
	}

	public static int md(String algo, byte[] input, int inOffset, int inLength, byte[] output, int outOffset) {
		try {            
			MessageDigest md = MessageDigest.getInstance(algo, _BC);
			md.update(input, inOffset, inLength);
			return md.digest(output, outOffset, output.length - outOffset);
		} catch (Throwable tr) {
			return -1;
		}    
	}

	/**
	 * AES CBC-MAC: CBC encryption without padding, under a zero IV when none is given, keeping
	 * only the last 16-byte ciphertext block, which depends on every input block. Input must be a
	 * non-empty multiple of 16 bytes; otherwise doFinal or the copy throws and null comes back.
	 */
	public static byte[] aesMac(Key key, byte[] iv, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_AES_CBC_NOPADDING, _BC);

			if (iv == null)
				iv = new byte[16];

			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			input = cipher.doFinal(input);

			byte[] rtnMac = new byte[16];
			System.arraycopy(input, input.length - 16, rtnMac, 0, rtnMac.length);
			return rtnMac;
		} catch (Throwable tr) {
			return null;
		}
	}

	// keccak
	public static byte[] keccak(String algo, byte[] input) {
		try {
			MessageDigest md = MessageDigest.getInstance(algo, _BC);
			return md.digest(input);
		} catch (Throwable tr) {
			// Unlike the other digest helpers, a failure here is also printed.
			tr.printStackTrace();
			return null;
		}
	}

	// SHA3
	public static byte[] sha3(String algo, byte[] input) {
		try {
			MessageDigest md = MessageDigest.getInstance(algo, _BC);
			return md.digest(input);
		} catch (Throwable tr) {
			return null;
		}
	}

	public static byte[] ripemd160(byte[] input) {
		try {
			MessageDigest md = MessageDigest.getInstance("RIPEMD160", _BC);
			return md.digest(input);
		} catch (Throwable tr) {
			return null;
		}
	}

	/**
	 * Writes the 20-byte digest at outOffset and returns 20, or -1 when fewer than 20 bytes
	 * remain.
	 */
	public static int ripemd160(byte[] input, int inOffset, int inLength, byte[] output, int outOffset) {
		try {
			MessageDigest md = MessageDigest.getInstance("RIPEMD160", _BC);
			md.update(input, inOffset, inLength);            
			return md.digest(output, outOffset, output.length - outOffset);
		} catch (Throwable tr) {
			return -1;
		}    
	}

	/**
	 * Picks SHAKE128 or SHAKE256 by exact name, and any other name gives null. As an
	 * extendable-output function SHAKE can fill any length, so mdLength sets the output size; zero
	 * or negative falls back to the digest's default size.
	 */
	public static byte[] shake(String shakeType, int mdLength, byte[] input) {
		try {
			SHAKEDigest shake = null;
			if (shakeType.equals(SHAKE_128)) {
				shake = new SHAKEDigest(128);
			} else if (shakeType.equals(SHAKE_256)) {
				shake = new SHAKEDigest(256);
			} else {
				return null;
			}

			if(mdLength <= 0)
				mdLength = shake.getDigestSize();

			shake.update(input, 0, input.length);
			byte[] out = new byte[mdLength];
			shake.doFinal(out, 0, out.length);
			return out;
		} catch (Throwable tr) {
			return null;
		}
	}

	public static byte[] cmac(String algo, Key key, byte[] msg) {
		try {
			Mac cmac = Mac.getInstance(algo, _BC);
			// CMAC is initialised with the key alone; its chaining always starts from a zero
			// block.
			cmac.init(key);
			return cmac.doFinal(msg);
		} catch (Throwable tr) {
			return null;
		}
	}

	/**
	 * Shifts the whole array left by one bit as a single big-endian number: each byte takes the
	 * top bit of the next byte as its low bit, and the top bit of byte 0 is lost. Example: {0x80,
	 * 0x80} gives {0x01, 0x00}.
	 */
	public static byte[] SHL(byte[] data) {
		byte[] output = new byte[data.length];

		int i;
		for (i = 0; i < output.length-1; ++i) {
			output[i] = (byte)(data[i] << 1 | (data[i+1] < 0 ? 0x01 : 0x00));
		}
		output[i] = (byte)(data[i] << 1);

		return output;
	}

	public static byte[] XOR(byte[] a, byte[] b) {
		// The length comes from a, so b must be at least as long or the copy throws.
		return XOR(a, 0, b, 0, a.length);
	}

	public static byte[] XOR(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		byte[] output = new byte[length];

		for (int i = 0; i < output.length; ++i) {
			output[i] = (byte)(a[aOffset++] ^ b[bOffset++]);
		}

		return output;
	}

	//
	// Base58 Encode/Decode
	//
	private static final char[] BASE58_ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();
	private static final char BASE58_ENCODED_ZERO = BASE58_ALPHABET[0];
	private static final int[] BASE58_INDEXES = new int[128];
	static {
		for (int i = 0; i < BASE58_INDEXES.length; i++)
			BASE58_INDEXES[i] = -1;

		for (int i = 0; i < BASE58_ALPHABET.length; i++)
			BASE58_INDEXES[BASE58_ALPHABET[i]] = i;
	}

	/**
	 * Divides a number, represented as an array of bytes each containing a single digit
	 * in the specified base, by the given divisor. The given number is modified in-place
	 * to contain the quotient, and the return value is the remainder.
	 *
	 * @param number     the number to divide
	 * @param firstDigit the index within the array of the first non-zero digit
	 *                   (this is used for optimization by skipping the leading zeros)
	 * @param base       the base in which the number's digits are represented (up to 256)
	 * @param divisor    the number to divide by (up to 256)
	 * @return the remainder of the division operation
	 */
	private static byte _divmod(byte[] number, int firstDigit, int base, int divisor) {
		// this is just long division which accounts for the base of the input digits
		int remainder = 0;
		for (int i = firstDigit; i < number.length; i++) {
			int digit = (int)number[i] & 0xFF;
			// With base 256 and divisor 58 the remainder stays below 58, so temp fits easily in an
			// int, and each quotient byte holds a value below the base.
			int temp = remainder * base + digit;
			number[i] = (byte)(temp / divisor);
			remainder = temp % divisor;
		}
		return (byte)remainder;
	}

	/**
	 * Encodes the given bytes as a base58 string (no checksum is appended).
	 *
	 * @param input the bytes to encode
	 * @return the base58-encoded string
	 */
	public static String base58Encode(byte[] input) {
		if (input == null)
			return null;

		int inLen = input.length;
		if (inLen == 0)
			return "";

		// Count leading zeroes.
		int zeroCount = 0;
		while (zeroCount < inLen && input[zeroCount] == 0) zeroCount++;

		// The actual encoding.
		byte[] temp = new byte[inLen];
		System.arraycopy(input, 0, temp, 0, inLen);

		// One byte needs about 1.37 base58 digits, so twice the input length is always enough
		// room; digits are written from the end backwards.
		char[] output = new char[inLen << 1];
		int j = output.length;

		int startAt = zeroCount;
		// Each pass divides the remaining number by 58 and emits the remainder as the next lower
		// digit; once the leading byte reaches zero it is skipped, so the loop ends when the
		// quotient is zero.
		while (startAt < inLen) {
			byte mod = _divmod(temp, startAt, 256, 58);
			if (temp[startAt] == 0)
				++startAt;

			output[--j] = BASE58_ALPHABET[(int)mod];
		}

		int size = inLen << 1;
		// Strip extra '1' if there are some after decoding.
		while (j < size && output[j] == BASE58_ENCODED_ZERO)
			++j;

		// Add as many leading '1' as there were leading zeros.
		while (--zeroCount >= 0)
			output[--j] = BASE58_ENCODED_ZERO;

		// Example: {0x00, 0x01} has one leading zero, and the loop emits digit 1, which is '2';
		// one '1' is then added in front, giving "12".
		return new String(output, j, size - j);
	}

	/**
	 * Decodes the given base58 string into the original data bytes.
	 * 
	 * @param input the base58-encoded string to decode
	 * @return the decoded data bytes
	 */
	public static byte[] base58Decode(String input) {
		if (input == null)
			return null;

		int inLen = input.length();
		if (inLen == 0)
			return new byte[0];

		// Convert the base58-encoded ASCII chars to a base58 byte sequence (base58 digits).
		byte[] input58 = new byte[inLen];
		byte[] bb = input.getBytes();
		for (int i = 0; i < inLen; ++i) {
			byte b = bb[i];
			// Non-ASCII bytes cannot index BASE58_INDEXES, and characters outside the alphabet map
			// to -1, so the string is rejected.
			if (b < 0 || BASE58_INDEXES[b] < 0)
				return null;

			input58[i] = (byte) BASE58_INDEXES[b];
		}

		// Count leading zeroes.
		int zeroCount = 0;
		while (zeroCount < inLen && input58[zeroCount] == 0) zeroCount++;

		// The decoding
		byte[] temp = new byte[inLen];
		int j = temp.length;

		int startAt = zeroCount;
		while (startAt < inLen) {
			// The same long division in reverse: base-58 digits are divided by 256, producing one
			// output byte per pass, lowest first.
			byte mod = _divmod(input58, startAt, 58, 256);
			if (input58[startAt] == 0)
				++startAt;

			temp[--j] = mod;
		}

		// Strip extra zeroes if there are some after decoding.
		while (j < inLen && temp[j] == 0)
			++j;

		// Return decoded data (including original number of leading zeros).
		byte[] output = new byte[inLen - j + zeroCount];
		// temp starts as zeros, so starting zeroCount places before j restores the leading zero
		// bytes. Example: "12" gives j = 1 and length 2, and the copy from index 0 yields {0x00,
		// 0x01}.
		System.arraycopy(temp, j - zeroCount, output, 0, output.length);

		return output;
	}

	// EIP-55
	public static String eip55(String address) {
		// The hash is taken over the lowercase hex text without 0x, so mixed-case or prefixed
		// input gives the same checksum.
		address = address.toLowerCase();
		if (address.startsWith("0x"))
			address = address.substring(2);

		byte[] md = keccak(KECCAK_256, address.getBytes());
		char[] checksum = new char[address.length()];
		char[] strAddr = address.toCharArray();
		System.arraycopy(strAddr, 0, checksum, 0, checksum.length);

		for (int i = 0; i < checksum.length; i++) {
			char addrChr = checksum[i];
			// Digits are left as they are; any character other than 0-9 or a-f makes the whole
			// result null.
			if (addrChr < 0x30 || addrChr > 0x39) {
				if (addrChr < 0x61 || addrChr > 0x66)
					return null;

				// Hex character i is matched to nibble i of the hash: for even i the high nibble,
				// which is 8 or more exactly when the signed byte is negative, and for odd i the
				// low nibble. Example: with md[0] = 0x9A both character 0 and character 1 become
				// uppercase, since 0x9 and 0xA both exceed 7.
				int d = md[i >> 1];
				if ((i & 0x01) == 0) {
					if (d < 0)
						checksum[i] = (char)(addrChr - 0x20);
				} else {                        
					if ((d & 0x0f) > 0x7)
						checksum[i] = (char)(addrChr - 0x20);
				}
			}
		}

		return "0x" + new String(checksum);
	}

	//
	// HASH160
	//
	public static byte[] hash160(byte[] input) {
		return ripemd160(md(MD_SHA256, input));
	}

	public static int hash160(byte[] input, byte[] output, int outOffset) {
		return ripemd160(md(MD_SHA256, input), 0, 32, output, outOffset);
	}

	public static byte[] hash256(byte[] input) {
		return md(MD_SHA256, md(MD_SHA256, input));
	}

	public static byte[] hash256(byte[] input, int inOffset, int inLength) {
		return md(MD_SHA256, md(MD_SHA256, input, inOffset, inLength));
	}

	/**
	 * addressType is the address version byte for Bitcoin, or ADDRESS_TYPE_ETH.
	 */
	public static String pubkey2Address(int addressType, byte[] pubkey) {
		switch (addressType) {
		case ADDRESS_TYPE_BTC_P2PKH:
		case ADDRESS_TYPE_BTC_P2PKH_TESTNET:
		case ADDRESS_TYPE_BTC_P2SH:
		case ADDRESS_TYPE_BTC_P2SH_TESTNET:
			break;
		case ADDRESS_TYPE_ETH:
			// An Ethereum address is the last 20 bytes of the keccak hash, which are the last 40
			// hex characters.
			String strKeccak = Util.a2hex(keccak(KECCAK_256, pubkey));
			return eip55(strKeccak.substring(strKeccak.length() - 40));
		default:
			return null;
		}

		// Layout: 1 version byte, a 20-byte hash and a 4-byte checksum, 25 bytes in all.
		byte[] addrBin = new byte[25];
		addrBin[0] = (byte)addressType;

		if (addressType == ADDRESS_TYPE_BTC_P2PKH || addressType == ADDRESS_TYPE_BTC_P2PKH_TESTNET) {
			hash160(pubkey, addrBin, 1);
		} else {
			// 0x00 0x14 followed by the 20-byte key hash
			byte[] script = new byte[22];
			script[1] = 0x14;
			// The script is hashed again, so the address commits to this script rather than
			// directly to the key hash.
			hash160(pubkey, script, 2);
			hash160(script, addrBin, 1);
		}

		// The checksum is the first 4 bytes of a double SHA-256 over the version byte and the
		// hash.
		byte[] hash = hash256(addrBin, 0, 21);
		System.arraycopy(hash, 0, addrBin, 21, 4);
		return base58Encode(addrBin);
	}

}
