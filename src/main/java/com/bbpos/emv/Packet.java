package com.bbpos.emv;

/** A command to the reader (status 0) or a frame heard from it. */
final class Packet extends DeviceMessage
{
	Packet(byte command, byte[] data)
	{
		super(command, (byte) 0, data);
	}

	Packet(byte command, byte status, byte[] data)
	{
		super(command, status, data);
	}
}
