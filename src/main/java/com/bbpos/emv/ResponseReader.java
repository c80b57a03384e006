/*
 * Turns bytes heard from the reader into packets and routes each answer to the controller. read
 * appends to a buffer that is kept across calls, cuts out each complete frame that begins with
 * Checksums.header, checks the frame's checksum, and passes good frames to
 * EmvSwipeController.handleIncoming. handle then dispatches each packet by its command byte.
 * Protocol.send calls reset before every command, which drops any partial frame and the last
 * command. read and reset both touch the buffer, so both are synchronized.
 */
package com.bbpos.emv;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/** Frames the bytes heard from the reader and hands each answer to its callback (see Protocol). */
final class ResponseReader
{
	private final EmvSwipeController controller;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Holds the command of the last packet handle saw, or -1 since the last reset; interim status
	 * packets set it too.
	 */
	private int lastCommand = -1;

	ResponseReader(EmvSwipeController controller)
	{
		this.controller = controller;
	}

	/** Forgets the last answered command and any partial frame before a new command. */
	synchronized void reset()
	{
		lastCommand = -1;
		buffer.reset();
	}

	int getLastCommand()
	{
		return lastCommand;
	}

	/** Takes the bytes heard; each whole frame goes to handleIncoming, a bad checksum is CRC_ERROR. */
	synchronized void read(byte[] bytes, int count)
	{
		buffer.write(bytes, 0, count);
		byte[] b = buffer.toByteArray();
		int h = Checksums.header.length;
		int i = 0;
		while (true)
		{
			int start = indexOfHeader(b, i);
			if (start < 0)
			{
				// When no header is left, only the last h-1 bytes are kept, since a header may be
				// split across reads; with a 2-byte header and 10 bytes, one byte stays.
				i = Math.max(i, b.length - h + 1);
				break;
			}
			// A frame is the header, then command, status, a length L, L data bytes and a checksum
			// byte at end: with h 2, start 0 and L 4, end is 9. Until the length byte arrives, L
			// counts as 0, which still means waiting.
			int end = start + h + 3 + (b.length > start + h + 2 ? b[start + h + 2] & 0xFF : 0);
			if (b.length <= end)
			{
				// An incomplete frame is kept from its header so the next read can finish it.
				i = start;
				break;
			}
			byte[] body = Arrays.copyOfRange(b, start + h, end);
			// Scanning resumes after the checksum byte, so a frame that fails the check is
			// dropped, not rescanned.
			i = end + 1;
			// Only the checksum's low byte is compared; a good frame's data leaves out command,
			// status and length.
			if ((byte) Checksums.checksum(body) != b[end])
				controller.onError(EmvSwipeApi.Error.CRC_ERROR, "");
			else
				EmvSwipeController.handleIncoming(new Packet(body[0], body[1], Arrays.copyOfRange(body, 3, body.length)));
		}
		buffer.reset();
		buffer.write(b, i, b.length - i);
	}

	private static int indexOfHeader(byte[] b, int from)
	{
		for (int i = from; i + Checksums.header.length <= b.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(b, i, i + Checksums.header.length), Checksums.header))
				return i;
		return -1;
	}

	/** An interim status goes to onResponseReceived, a final answer to its callback. */
	void handle(Packet p)
	{
		lastCommand = p.getCommand();
		byte[] d = p.getData();
		if (p.getStatus() != 0)
		{
			controller.onResponseReceived(new StatusPacket(p.getCommand(), p.getStatus()));
			return;
		}
		if (p.getCommand() == 0x50)
		{
			controller.onReturnResponseBytes(d);
			return;
		}
		// Empty data gives result -1, so ok is false; result is a signed byte, so values 0x80 and
		// above are negative.
		int result = d.length > 0 ? d[0] : -1;
		boolean ok = result == 0;
		int n = Math.max(0, d.length - 1);
		// This is the payload after the result byte, in hex; n counts its bytes and is 0, with "",
		// when only a result or nothing came.
		String hex = HexUtil.toHexString(d, 1, n);
		// The mask makes commands 0x80 and above match their cases, even though byte is signed.
		switch (p.getCommand() & 0xFF)
		{
		case 0x04: controller.onReturnPowerOnNfcResult(ok, hex, n); break;
		case 0x26: controller.onReturnDeviceInfo(Capk.decodeTlv(hex)); break;
		case 0x4E:
		case 0x7A: controller.onReturnCheckCardResultWithData(result == 1 ? EmvSwipeApi.CheckCardResult.MCR
				: result == 2 ? EmvSwipeApi.CheckCardResult.ICC : result == 3 ? EmvSwipeApi.CheckCardResult.TAP
				: EmvSwipeApi.CheckCardResult.NONE, Capk.decodeTlv(hex)); break;
		case 0x64: controller.onReturnCapkDetail(new Capk(Capk.decodeTlv(hex))); break;
		case 0x66: controller.onReturnCapkLocation(hex); break;
		case 0x68: controller.onReturnUpdateCapkResult(ok); break;
		case 0x6C: controller.onReturnEncryptDataResult(ok, Capk.decodeTlv(hex)); break;
		case 0x70: controller.onTagResponse(hex); break;
		case 0x71: controller.onTagResponseAlt(hex); break;
		case 0x72: controller.onReturnReversalData(hex); break;
		case 0x73: controller.onReturnEmvReport(hex); break;
		case 0x74: controller.onReturnBatchData(hex); break;
		case 0x75: controller.onReturnEmvCardDataResult(ok, hex); break;
		case 0x77:
			// Another block is sent only while chunkIndex * 240 lies inside chunkData: 500 bytes
			// pass this for chunkIndex 0, 1 and 2.
			if (EmvSwipeController.chunkData != null && EmvSwipeController.chunkIndex * 240 < EmvSwipeController.chunkData.length)
				controller.sendNextDataChunk(Capk.decodeTlv(hex));
			break;
		case 0x78:
		case 0x94: controller.onReturnNfcDataResult(ok ? EmvSwipeApi.NfcDataExchangeStatus.SUCCESS
				: EmvSwipeApi.NfcDataExchangeStatus.FAIL, hex, n); break;
		case 0x79: controller.onReturnInjectMasterKeyResult(ok, Capk.decodeTlv(hex)); break;
		case 0x7E: controller.onReturnCancelCheckCardResult(ok); break;
		case 0x7F: controller.onReturnEncryptPinResult(Capk.decodeTlv(hex)); break;
		case 0x81: controller.onRequestSetAmount(); break;
		// Labels are decoded from the raw payload bytes, not the hex; an empty payload gives one
		// empty label.
		case 0x82: controller.onRequestSelectApplication(new ArrayList<String>(Arrays.asList(
				new String(d, 1, n, StandardCharsets.UTF_8).split(",")))); break;
		case 0x83: controller.onRequestFinalConfirm(); break;
		case 0x84: controller.onRequestOnlineProcess(hex); break;
		case 0x85: controller.onReturnTransactionResult(ok ? EmvSwipeApi.TransactionResult.APPROVED : result == 1
				? EmvSwipeApi.TransactionResult.DECLINED : EmvSwipeApi.TransactionResult.TERMINATED, Capk.decodeTlv(hex)); break;
		case 0x86: controller.onRequestPinEntry(); break;
		case 0x87: controller.onRequestTerminalTime(); break;
		case 0x91: controller.onReturnEmvCardBalance(ok, hex); break;
		case 0x95: controller.onReturnApduResult(ok, hex, n); break;
		case 0x96: controller.onReturnViposExchangeApduResult(hex); break;
		case 0x98: controller.onReturnIntegrityCheckResult(ok); break;
		case 0x99: controller.onReturnUpdateTerminalSettingResult(ok ? EmvSwipeApi.TerminalSettingStatus.SUCCESS
				: EmvSwipeApi.TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY); break;
		case 0x9A: controller.onReturnKsn(Capk.decodeTlv(hex)); break;
		case 0x9B: controller.onReturnReadTerminalSettingResult(ok ? EmvSwipeApi.TerminalSettingStatus.SUCCESS
				: EmvSwipeApi.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_CHANGE, hex); break;
		case 0x9C: controller.onReturnPowerOffIccResult(ok); break;
		// The 9D payload is split into at most 10 bytes of KSN, with the rest as ATR: n 30 gives a
		// 20-byte ATR from offset 11, and n 8 gives an 8-byte KSN, "" and 0.
		case 0x9D: controller.onReturnPowerOnIccResult(ok, HexUtil.toHexString(d, 1, Math.min(n, 10)),
				n > 10 ? HexUtil.toHexString(d, 11, n - 10) : "", Math.max(0, n - 10)); break;
		// Unknown commands are ignored, although lastCommand already records them.
		default: break;
		}
	}
}
