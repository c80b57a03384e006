package com.bbpos.core;

import java.util.Locale;

/** Hex text helpers for the TLV data and the reader frames. */
final class HexUtil {

	private HexUtil() {
	}

	/** True for a non-empty string of whole bytes written as hex digits, e.g. "9F02". */
	static boolean isHexString(String s) {
		return s != null && s.matches("([0-9A-Fa-f]{2})+");
	}

	/** BER-TLV length field for a value of the given byte count: "06", "81C8", "820104". */
	static String lengthPrefix(int length) {
		if (length < 0x80) {
			return String.format(Locale.ENGLISH, "%02X", length);
		}
		if (length < 0x100) {
			return String.format(Locale.ENGLISH, "81%02X", length);
		}
		return String.format(Locale.ENGLISH, "82%04X", length);
	}

	static byte[] toBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	static String toHexString(byte[] bytes, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			sb.append(String.format(Locale.ENGLISH, "%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}
}
