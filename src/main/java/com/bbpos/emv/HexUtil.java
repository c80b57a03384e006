/*
 * Converts between hex text and bytes, with two upper-case digits per byte.
 */
package com.bbpos.emv;

import java.util.Locale;

final class HexUtil
{
	/** Two hex digits per byte; a bad digit throws NumberFormatException. */
	static byte[] toBytes(String hex)
	{
		// An odd final digit is dropped: "ABC" gives one byte, AB.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return bytes;
	}

	static String toHexString(byte[] bytes, int offset, int length)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + length; i++)
			sb.append(String.format(Locale.ENGLISH, "%02X", bytes[i] & 0xFF));
		return sb.toString();
	}
}
