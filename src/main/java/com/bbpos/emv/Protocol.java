package com.bbpos.emv;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The commands of the swipe reader link (frames: see DeviceMessage). A command's data is
 * commandPrefix and its payload: 26 status, 4E card detection, 60 reset, 64 CAPK at a location,
 * 66 CAPK location of a rid and index, 68 CAPK load block, 6A cancel, 6C data object, 70 APDU of a
 * batch, 71 optional tag APDU, 72 reversal, 73 EMV report, 74 batch data, 75 card data,
 * 76 application index, 77 data block, 78 NFC exchange, 79 master keys, 7A check card, 7B option,
 * 7C switch, 7D toggle, 7E cancel check card, 7F encrypt PIN, 80 start EMV, 90 amount, 91 balance,
 * 92 data, 93 online result, 94 NFC data, 95 APDU, 96 request, 97 verify PIN, 98 integrity check,
 * 99 write setting, 9A KSN, 9B read setting, 9C power off ICC, 9D power on ICC, 9E custom command;
 * 50 (wake-up, from waitForResponse) and 04 (power on NFC) carry their data as given.
 * Text goes as UTF-8; several texts as fields: tag DF8A01 + index, length, text.
 * <p>
 * A final answer's data is a result byte (0: success) and a payload; ResponseReader hands each
 * to its callback, and each 77 block's answer brings the next block. The reader also asks:
 * 81 set amount, 82 select application (labels joined by ","), 83 final confirm, 84 online
 * process (TLV), 85 transaction result (result 0 approved, 1 declined, else terminated; TLV),
 * 86 PIN entry, 87 terminal time.
 */
final class Protocol
{
	static final byte commandPrefix = 0x01;

	/** Sends commandPrefix and the payload; a refused send is DEVICE_BUSY. */
	static boolean send(EmvSwipeController controller, int command, byte[] payload)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(commandPrefix);
		os.write(payload, 0, payload.length);
		EmvSwipeController.responseReader.reset();
		boolean ok = EmvSwipeController.sendPacket(new Packet((byte) command, os.toByteArray()));
		if (!ok)
			controller.onError(EmvSwipeApi.Error.DEVICE_BUSY, "");
		return ok;
	}

	/** send for hex text; text that is not whole hex bytes is INPUT_INVALID. */
	static boolean sendHex(EmvSwipeController controller, int command, String hex)
	{
		if (hex == null || hex.length() % 2 != 0 || !EmvUtils.isHexString(hex))
		{
			controller.onError(EmvSwipeApi.Error.INPUT_INVALID, "");
			return false;
		}
		return send(controller, command, HexUtil.toBytes(hex));
	}

	/** The texts as fields DF8A01, DF8A02, ...; null ones are left out. */
	static byte[] fields(String... texts)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (int i = 0; i < texts.length; i++)
		{
			if (texts[i] != null)
			{
				byte[] text = texts[i].getBytes(StandardCharsets.UTF_8);
				byte[] head = HexUtil.toBytes(String.format(Locale.ENGLISH, "DF8A%02X", i + 1) + Capk.lengthToHex(text.length));
				os.write(head, 0, head.length);
				os.write(text, 0, text.length);
			}
		}
		return os.toByteArray();
	}
}
