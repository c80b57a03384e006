/*
 * Sends one byte chunk under 0x68 after waitForResponse returns true and counts it in the shared
 * static chunkIndex; the controller path reports CMD_NOT_AVAILABLE instead.
 */
package com.bbpos.emv;

final class SendChunkTask implements Runnable
{
	private final EmvSwipeController controller;
	private final byte[] chunk;

	SendChunkTask(EmvSwipeController controller, byte[] chunk, int length)
	{
		this.controller = controller;
		this.chunk = chunk;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			if (EmvSwipeController.usingController)
				controller.onError(EmvSwipeApi.Error.CMD_NOT_AVAILABLE, "");
			else
			{
				// The count goes up before the send, so chunkIndex already includes this chunk
				// while it is in flight.
				EmvSwipeController.chunkIndex++;
				Protocol.send(controller, 0x68, chunk);
			}
		}
	}
}
