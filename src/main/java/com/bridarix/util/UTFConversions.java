package com.bridarix.util;

public class UTFConversions {

	/**
	 * Calls from this class pass a char or a code point joined from a surrogate pair, so they get 1
	 * to 4.
	 */
	private static int getUTF8SequenceLength(int code) {
		return (code <= 0x7f) ? 1 : (code <= 0x7ff) ? 2 : (code <= 0xffff) ? 3
				: (code <= 0x1fffff) ? 4 : (code <= 0x3ffffff) ? 5 : 6;
	}

	private final static int[] UTF8_FLAGS = { 0, 0, 0xc0, 0xe0, 0xf0 };

	// Writes the UTF-8 sequence for code at ba[bi] and returns its length
	private static int appendUTF8(int code, byte[] ba, int bi) {

		int len = getUTF8SequenceLength(code);

		if (len == 1) {
			ba[bi] = (byte) code;

		} else {

			// Bytes are written from last to first, with six low bits per continuation byte. For
			// 0xE9 the trailing byte is 0x80|0x29 = 0xA9, then the leading byte is 0xC0|0x3 =
			// 0xC3.
			bi += len;

			// follow least-significant logic
			for (int n = 1; n < len; n++) {
				ba[bi - n] = (byte) (0x80 | (code & 0x3f));
				code >>= 6;
			}
			// write leading byte
			ba[bi - len] = (byte) (UTF8_FLAGS[len] | code);
		}

		return len;
	}

	private static int length(char[] ca, int cs, int lim) {
		int len = 0;
		int cl = cs + lim;
		while (cs < cl) {
			int ch = Character.codePointAt(ca, cs, cl);
			cs += Character.charCount(ch);
			len += getUTF8SequenceLength(ch);
		}
		return len;
	}

	private static int encode(char[] ca, int cs, int len, byte[] ba) {
		int bi = 0;
		int cl = cs + len;
		while (cs < cl) {
			int ch = Character.codePointAt(ca, cs, cl);
			cs += Character.charCount(ch);
			bi += appendUTF8(ch, ba, bi);
		}
		return bi;
	}

	public static byte[] encode(String s) {
		char[] ca = s.toCharArray();
		// The first pass sizes the buffer exactly, so the second pass fills it with no spare
		// bytes.
		int len = length(ca, 0, ca.length);
		byte[] ba = new byte[len];
		encode(ca, 0, ca.length, ba);
		return ba;
	}
}
