package com.bbpos.emv;

/** A frame without data: a status for a command, sent back without waiting for an answer. */
final class StatusPacket extends DeviceMessage
{
	StatusPacket(byte command, byte status)
	{
		super(command, status, new byte[0]);
	}
}
