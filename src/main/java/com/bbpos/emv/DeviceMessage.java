package com.bbpos.emv;

/**
 * One frame of the reader link: Checksums.header, command, status, length (one byte), data and
 * the low byte of Checksums.checksum over command to data. Status 0 is a final answer; other
 * statuses are the reader's interim notices (see onResponseReceived).
 */
abstract class DeviceMessage
{
	private final byte command;
	private final byte status;
	private final byte[] data;

	DeviceMessage(byte command, byte status, byte[] data)
	{
		this.command = command;
		this.status = status;
		this.data = data;
	}

	final byte getCommand()
	{
		return command;
	}

	final byte getStatus()
	{
		return status;
	}

	final byte[] getData()
	{
		return data;
	}

	final byte[] toBytes()
	{
		byte[] body = new byte[data.length + 3];
		body[0] = command;
		body[1] = status;
		body[2] = (byte) data.length;
		System.arraycopy(data, 0, body, 3, data.length);
		byte[] frame = new byte[Checksums.header.length + body.length + 1];
		System.arraycopy(Checksums.header, 0, frame, 0, Checksums.header.length);
		System.arraycopy(body, 0, frame, Checksums.header.length, body.length);
		frame[frame.length - 1] = (byte) Checksums.checksum(body);
		return frame;
	}
}
