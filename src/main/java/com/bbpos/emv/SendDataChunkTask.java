/*
 * Sends one data chunk under 0x77 once waitForResponse returns true; the controller path reports
 * CMD_NOT_AVAILABLE and leaves chunkIndex alone.
 */
package com.bbpos.emv;

import java.util.Hashtable;

final class SendDataChunkTask implements Runnable
{
	private final EmvSwipeController controller;
	private final byte[] chunk;

	SendDataChunkTask(EmvSwipeController controller, Hashtable data, byte[] chunk, int length)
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
				// SendChunkTask raises this same static counter, so chunks from both tasks advance
				// one shared chunkIndex.
				EmvSwipeController.chunkIndex++;
				Protocol.send(controller, 0x77, chunk);
			}
		}
	}
}
