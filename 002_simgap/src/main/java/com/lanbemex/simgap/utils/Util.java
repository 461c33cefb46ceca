/*
 * Byte, hex and text helpers. Hex output comes from one nibble table, and hex input accepts either
 * case and skips whitespace. Dumps and column padding measure text in screen columns. The BER tag
 * and length builder feeds Segment, which grows a byte run by copying on every add. A small helper
 * set keeps singly linked lists of SingleLink items, compared by identity.
 */
package com.lanbemex.simgap.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Byte, hex and text helpers shared by both parts. Hex text is upper case with no separators,
 * e.g. {0x90, 0x00} gives "9000".
 */
public class Util {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Takes the low 4 × digits bits, writing the lowest nibble last. A sign-extended negative byte
	 * or short therefore still gives only its own digits, e.g. (byte)0xFF as long -1 with 2 digits
	 * gives "FF".
	 */
	private static String _hex(long v, int digits) {
		char[] cc = new char[digits];
		for (int i = digits - 1; i >= 0; i--, v >>= 4)
			cc[i] = HEX[(int) v & 0x0F];
		return new String(cc);
	}

	/** 2 hex digits, e.g. (byte)0x6C gives "6C". */
	public static String hex(byte b) {
		return _hex(b, 2);
	}

	/** 4 hex digits, e.g. (short)0x9000 gives "9000". */
	public static String hex(short s) {
		return _hex(s, 4);
	}

	/** 8 hex digits, e.g. 0x8105 gives "00008105". */
	public static String hex(int i) {
		return _hex(i, 8);
	}

	/** A null array gives null. */
	public static String a2hex(byte[] ba) {
		if (ba == null)
			return null;
		return a2hex(ba, 0, ba.length);
	}

	public static String a2hex(byte[] ba, int offset, int length) {
		if (ba == null)
			return null;
		char[] cc = new char[length * 2];
		for (int i = 0; i < length; i++) {
			// The byte is sign-extended, but each nibble is masked with 0x0F, so 0x9C (-100) still
			// gives '9' from -100 >> 4 = -7 and -7 & 0x0F = 9, then 'C'.
			int b = ba[offset + i];
			cc[i * 2] = HEX[(b >> 4) & 0x0F];
			cc[i * 2 + 1] = HEX[b & 0x0F];
		}
		return new String(cc);
	}

	/**
	 * Whitespace between the digits is skipped, so "80E60200 0A" and "80 E6 02 00 0A" both work.
	 * Any other character that is not a hex digit throws NumberFormatException.
	 */
	public static byte[] hex2ba(String s) {
		// Every byte needs two characters, so half the length is an upper bound. A lone last digit
		// stays in hi and is not stored.
		byte[] bb = new byte[s.length() / 2];
		int n = 0, hi = -1;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c))
				continue;
			int d = Character.digit(c, 16);
			if (d < 0)
				throw new NumberFormatException("Not a hex digit '" + c + "' in \"" + s + "\"");
			if (hi < 0)
				hi = d;
			else {
				bb[n++] = (byte) ((hi << 4) | d);
				hi = -1;
			}
		}
		// The array is only cut when whitespace made fewer bytes than the bound, e.g. "80 E6"
		// gives 2 of 2 bytes.
		return (n == bb.length) ? bb : Arrays.copyOf(bb, n);
	}

	/** Unsigned big-endian 16-bit value, e.g. 90 00 gives 0x9000. */
	public static int getU2(byte[] buf, int offset) {
		// Masking with 0xFF stops sign extension, so 90 00 gives 0x9000 and not a negative value.
		return ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
	}

	/** Writes the low 16 bits of v big-endian at offset. */
	public static void setU2(int v, byte[] buf, int offset) {
		buf[offset] = (byte) (v >> 8);
		buf[offset + 1] = (byte) v;
	}

	/**
	 * Copies src to the start of dst and returns src.length, or 0 for a null src. A src longer
	 * than dst fills dst and still returns src.length, so callers can tell it did not fit.
	 */
	public static int fetchBytes(byte[] src, byte[] dst) {
		if (src == null)
			return 0;
		// Copying at most dst.length bytes keeps a long src from throwing, and the returned
		// src.length tells the caller the true size.
		System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
		return src.length;
	}

	/** The hex form of fetchBytes(byte[], byte[]). */
	public static int fetchBytes(String hex, byte[] dst) {
		return fetchBytes(hex2ba(hex), dst);
	}

	/** Compares bytes as unsigned: 0 when equal, otherwise -1 or 1 at the first difference. */
	public static int ucompare(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		for (int i = 0; i < length; i++) {
			// Masked values make 0x80 compare above 0x7F, where signed bytes would put it below.
			int x = (a[aOffset + i] & 0xFF) - (b[bOffset + i] & 0xFF);
			if (x != 0)
				return (x < 0) ? -1 : 1;
		}
		return 0;
	}

	public static void fill(byte v, byte[] buf) {
		Arrays.fill(buf, v);
	}

	public static void fill(byte v, byte[] buf, int offset, int length) {
		// The range ends at offset + length exclusive, and Arrays.fill throws for a range outside
		// buf.
		Arrays.fill(buf, offset, offset + length, v);
	}

	/** The throwable's printed stack trace, for log lines. */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}

	/** Sleeps ms milliseconds; an interrupt only ends the sleep early. */
	public static void delay(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Setting the interrupt flag again lets callers up the stack still see the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	/** East Asian wide characters take two columns. */
	private static boolean _isWide(char c) {
		// Each char is judged alone. A supplementary character's two surrogate halves fall outside
		// these ranges and count one column each.
		return c >= 0x1100 && (c <= 0x115F
			|| (c >= 0x2E80 && c <= 0xA4CF && c != 0x303F)
			|| (c >= 0xAC00 && c <= 0xD7A3)
			|| (c >= 0xF900 && c <= 0xFAFF)
			|| (c >= 0xFE30 && c <= 0xFE4F)
			|| (c >= 0xFF00 && c <= 0xFF60)
			|| (c >= 0xFFE0 && c <= 0xFFE6));
	}

	/** The columns s takes on screen: 1 per character, 2 per East Asian wide character. */
	public static int getStringWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++)
			w += _isWide(s.charAt(i)) ? 2 : 1;
		return w;
	}

	private static String _spaces(int n) {
		StringBuilder sb = new StringBuilder();
		// A negative or zero n gives an empty string, which is why a wider s comes back whole.
		while (n-- > 0)
			sb.append(' ');
		return sb.toString();
	}

	/** Spaces before s up to width columns, e.g. ("ab", 4) gives "  ab". A wider s is kept whole. */
	public static String padLeft(String s, int width) {
		return _spaces(width - getStringWidth(s)) + s;
	}

	/** Spaces after s up to width columns, e.g. ("ab", 4) gives "ab  ". A wider s is kept whole. */
	public static String padRight(String s, int width) {
		return s + _spaces(width - getStringWidth(s));
	}

	/** e.g. (1, "Module") gives "1 Module" and (3, "Module") gives "3 Modules". */
	public static String numberOfUnits(int n, String unit) {
		// Only exactly 1 is singular, so 0 gives "0 Modules".
		return n + " " + unit + ((n == 1) ? "" : "s");
	}

	/** The bytes as text: printable ASCII as is, any other byte as '.'. */
	public static String ba2t(byte[] ba, int offset, int length) {
		char[] cc = new char[length];
		for (int i = 0; i < length; i++) {
			int b = ba[offset + i] & 0xFF;
			// Only 0x20 to 0x7E pass. Control bytes, DEL and every byte of 0x80 or above show as
			// '.'.
			cc[i] = (b >= 0x20 && b < 0x7F) ? (char) b : '.';
		}
		return new String(cc);
	}

	/**
	 * A hex dump, 16 bytes a line, each line the prefix, the offset, the bytes and their text:
	 * " 0010: 01 02 ... 0F  ................". Lines end with "\r\n" except the last.
	 */
	public static String a2hex_box(String prefix, byte[] ba) {
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < ba.length; x += 16) {
			// The last line may be short; its missing bytes are padded with three spaces each so
			// its text column lines up. For 20 bytes, the line at 0010 has 4 bytes and 12 blanks.
			int n = Math.min(16, ba.length - x);
			if (x > 0)
				sb.append("\r\n");
			// The offset is four hex digits, so past 0xFFFF only its low 16 bits show.
			sb.append(prefix).append(_hex(x, 4)).append(':');
			for (int i = 0; i < 16; i++)
				sb.append((i < n) ? " " + hex(ba[x + i]) : "   ");
			sb.append("  ").append(ba2t(ba, x, n));
		}
		return sb.toString();
	}

	/** Hex length and value, e.g. {A0 00} gives "02A000". The length is one byte. */
	public static String LV(byte[] ba) {
		// Only the low 8 bits of the length are written, so the form holds for arrays up to 255
		// bytes.
		return hex((byte) ba.length) + a2hex(ba);
	}

	/**
	 * A BER tag and length: 1 length byte below 0x80, then 81 xx, 82 xx xx, 83 xx xx xx. For
	 * example, (C4, 0x100) gives C4 82 01 00.
	 */
	public static byte[] BERTL(byte tag, int length) {
		// n is the number of length bytes after the 0x80 | n byte. Length 0x7F gives n 0 and one
		// byte 7F; 0x85 gives n 1 and 81 85. Past 0xFFFFFF only the low 24 bits are written.
		int n = (length < 0x80) ? 0 : (length <= 0xFF) ? 1 : (length <= 0xFFFF) ? 2 : 3;
		byte[] tl = new byte[2 + n];
		tl[0] = tag;
		tl[1] = (byte) ((n == 0) ? length : (0x80 | n));
		for (int i = 0; i < n; i++)
			tl[2 + i] = (byte) (length >> (8 * (n - 1 - i)));
		return tl;
	}

	/** An element of a singly linked list. */
	public static interface SingleLink {
		public SingleLink getNext();

		public void setNext(SingleLink next);
	}

	/** Puts item at the end of the list and returns the list's head (item for an empty list). */
	public static SingleLink append(SingleLink root, SingleLink item) {
		if (root == null)
			return item;
		SingleLink l = root;
		// The tail is found by walking from the head, so each append costs the list's length.
		while (l.getNext() != null)
			l = l.getNext();
		l.setNext(item);
		return root;
	}

	/** Unlinks item from the list and returns the list's new head. An absent item changes nothing. */
	public static SingleLink remove(SingleLink root, SingleLink item) {
		if (root == null)
			return null;
		if (root == item) {
			SingleLink next = root.getNext();
			// The removed item's link is cleared so it no longer points into the list it left.
			item.setNext(null);
			return next;
		}
		// Items are matched by identity, and the walk stops at the first match.
		for (SingleLink l = root; l.getNext() != null; l = l.getNext()) {
			if (l.getNext() == item) {
				l.setNext(item.getNext());
				item.setNext(null);
				break;
			}
		}
		return root;
	}

	/** A growing run of bytes, built from plain bytes and BER-TLVs. */
	public static class Segment {
		private byte[] _data = new byte[0];

		public void add(byte[] data) {
			// Each add builds a new array of the old length plus the new, so the data array is
			// never shared with callers.
			byte[] d = Arrays.copyOf(_data, _data.length + data.length);
			System.arraycopy(data, 0, d, _data.length, data.length);
			_data = d;
		}

		/** Adds tag, BER length and value. */
		public void addBERTLV(byte tag, byte[] value) {
			add(BERTL(tag, value.length));
			add(value);
		}

		/** Adds the bytes of value as one TLV with this tag. */
		public void addBERTLV(byte tag, Segment value) {
			addBERTLV(tag, value._data);
		}

		/** The whole segment as the value of one TLV with this tag. */
		public byte[] getBERTLV(byte tag) {
			// A fresh segment wraps the data, so this segment stays unchanged and can be wrapped
			// again.
			Segment s = new Segment();
			s.addBERTLV(tag, _data);
			return s._data;
		}

		public byte[] getData() {
			// A copy, so callers cannot change the segment through the result.
			return _data.clone();
		}
	}
}
