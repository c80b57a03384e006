/*
 * Runnable that sends a free-form terminal command once waitForResponse returns true.
 */
package com.bbpos.emv;

final class CustomCommandTask implements Runnable
{
	private final EmvSwipeController controller;
	private final String message;
	private final int timeout;

	CustomCommandTask(EmvSwipeController controller, String message, int timeout)
	{
		this.controller = controller;
		this.message = message;
		this.timeout = timeout;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			// The link controller receives only the message. The audio frame 0x9E also carries the
			// timeout as a decimal string field after the message, for example 30 becomes "30".
			if (EmvSwipeController.usingController)
				EmvSwipeController.linkController.sendTerminalCommand(message);
			else
				Protocol.send(controller, 0x9E, Protocol.fields(message, String.valueOf(timeout)));
		}
	}
}
