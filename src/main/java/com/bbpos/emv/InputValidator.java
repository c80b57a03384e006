package com.bbpos.emv;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Iterator;

final class InputValidator
{
	/** Non-empty hex text (odd lengths are padded by the senders). */
	static boolean isValid(String value)
	{
		return value != null && value.length() > 0 && EmvUtils.isHexString(value);
	}

	/** Every value is non-empty hex text. */
	static boolean isValid(Hashtable tags)
	{
		for (Iterator it = tags.values().iterator(); it.hasNext(); )
		{
			Object value = it.next();
			if (!(value instanceof String) || !isValid((String) value))
				return false;
		}
		return true;
	}

	/** All fields hex, a 5-byte rid, a 1-byte index and a 20-byte checksum. */
	static boolean isWellFormed(Capk capk)
	{
		return isValid(capk.location) && isValid(capk.rid) && capk.rid.length() == 10 && isValid(capk.index)
				&& capk.index.length() <= 2 && isValid(capk.valueDF824D) && isValid(capk.valueDF8250)
				&& isValid(capk.valueDF824E) && isValid(capk.checksum) && capk.checksum.length() == 40;
	}

	/** SHA-1 of rid, index, modulus and exponent, each padded to whole bytes, in upper-case hex. */
	static String computeChecksum(Capk capk)
	{
		String data = pad(capk.rid) + pad(capk.index) + pad(capk.valueDF824D) + pad(capk.valueDF8250);
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(HexUtil.toBytes(data));
			return HexUtil.toHexString(digest, 0, digest.length);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String pad(String hex)
	{
		return hex.length() % 2 != 0 ? "0" + hex : hex;
	}

	/** The CAPK's fields under their tags, as the direct path sends them. */
	static Hashtable<String, Object> toParameters(Capk capk)
	{
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		String[] tags = {"DF824A", "DF824B", "9F22", "DF824D", "DF8250", "DF824E", "DF824F"};
		String[] values = {capk.location, capk.rid, capk.index, capk.valueDF824D, capk.valueDF8250, capk.valueDF824E, capk.checksum};
		for (int i = 0; i < tags.length; i++)
			if (values[i] != null)
				table.put(tags[i], values[i]);
		return table;
	}
}
