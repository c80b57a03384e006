/*
 * Handles a CAPK update by delegating the whole job to CapkLoadTask.
 */
package com.bbpos.emv;

/** An update loads the CAPK again. */
final class UpdateCapkTask implements Runnable
{
	private final EmvSwipeController controller;
	private final Capk capk;

	UpdateCapkTask(EmvSwipeController controller, Capk capk)
	{
		this.controller = controller;
		this.capk = capk;
	}

	@Override
	public final void run()
	{
		// Calls run directly, not on a new thread, so the load completes before this run returns.
		new CapkLoadTask(controller, capk).run();
	}
}
