package com.bbpos.emv;

import java.util.Hashtable;
import java.util.Locale;

/**
 * A certification authority public key and where the reader keeps it, by its TLV tags: DF824A
 * location, DF824B rid, 9F22 index, DF824D modulus, DF8250 exponent, DF824E expiry date, DF824F
 * checksum (SHA-1 of rid, index, modulus and exponent).
 */
final class Capk
{
	final String location;
	final String rid;
	final String index;
	final String valueDF824D;
	final String valueDF8250;
	final String valueDF824E;
	final String checksum;

	Capk(Hashtable tlv)
	{
		location = (String) tlv.get("DF824A");
		rid = (String) tlv.get("DF824B");
		index = (String) tlv.get("9F22");
		valueDF824D = (String) tlv.get("DF824D");
		valueDF8250 = (String) tlv.get("DF8250");
		valueDF824E = (String) tlv.get("DF824E");
		checksum = (String) tlv.get("DF824F");
	}

	/** BER-TLV length of a value of that many bytes: "06", "81C8", "820104". */
	static String lengthToHex(int length)
	{
		if (length < 0x80)
			return String.format(Locale.ENGLISH, "%02X", length);
		if (length < 0x100)
			return String.format(Locale.ENGLISH, "81%02X", length);
		return String.format(Locale.ENGLISH, "82%04X", length);
	}

	/** Tag (upper case) to value hex of a flat BER-TLV string; a malformed tail is dropped. */
	static Hashtable decodeTlv(String tlv)
	{
		Hashtable table = new Hashtable();
		try
		{
			for (int i = 0; i < tlv.length(); )
			{
				int t = tagEnd(tlv, i);
				String tag = tlv.substring(i, t).toUpperCase(Locale.ENGLISH);
				int length = Integer.parseInt(tlv.substring(t, t + 2), 16);
				t += 2;
				if (length > 0x80)
				{
					int n = (length - 0x80) * 2;
					length = Integer.parseInt(tlv.substring(t, t + n), 16);
					t += n;
				}
				table.put(tag, tlv.substring(t, t + length * 2));
				i = t + length * 2;
			}
		}
		catch (RuntimeException e)
		{
		}
		return table;
	}

	static Hashtable parseTlvTags(String tlv)
	{
		return decodeTlv(tlv);
	}

	/** End of the tag at i: a first byte with all low five bits set goes on while bytes have bit 8. */
	static int tagEnd(String s, int i)
	{
		int end = i + 2;
		if ((Integer.parseInt(s.substring(i, Math.min(end, s.length())), 16) & 0x1F) == 0x1F)
		{
			while (end + 2 < s.length() && (Integer.parseInt(s.substring(end, end + 2), 16) & 0x80) != 0)
				end += 2;
			end += 2;
		}
		return Math.min(end, s.length());
	}
}
