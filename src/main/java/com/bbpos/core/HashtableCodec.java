package com.bbpos.core;

import java.util.Hashtable;

/**
 * Reads the TLV data string that buildDataString writes: tag, BER length (bytes), value, all in
 * hex. An instance goes to the AudioJackController with the controller it serves.
 */
final class HashtableCodec {

	HashtableCodec(BBDeviceController controller) {
	}

	/**
	 * Multi-byte tags continue while the low five bits of the first byte are all set and then
	 * while bit 8 is set. Parsing stops at the first entry that runs past the end of the string.
	 */
	static Hashtable<String, String> parse(String tlv) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		if (!HexUtil.isHexString(tlv)) {
			return table;
		}
		byte[] data = HexUtil.toBytes(tlv);
		int i = 0;
		while (i < data.length) {
			int tagStart = i;
			if ((data[i++] & 0x1F) == 0x1F) {
				while (i < data.length && (data[i++] & 0x80) != 0) {
				}
			}
			if (i >= data.length) {
				break;
			}
			int tagEnd = i;
			int length = data[i++] & 0xFF;
			if ((length & 0x80) != 0) {
				int count = length & 0x7F;
				length = 0;
				for (int k = 0; k < count && i < data.length; k++) {
					length = (length << 8) | (data[i++] & 0xFF);
				}
			}
			if (i + length > data.length) {
				break;
			}
			table.put(HexUtil.toHexString(data, tagStart, tagEnd - tagStart), HexUtil.toHexString(data, i, length));
			i += length;
		}
		return table;
	}
}
