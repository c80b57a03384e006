/*
 * Forwards the application list given at construction to the static EmvSwipeController.listener
 * when run, so that listener must be set beforehand.
 */
package com.bbpos.emv;

import java.util.ArrayList;

final class SelectApplicationCallback implements Runnable
{
	private final ArrayList applicationList;

	SelectApplicationCallback(EmvSwipeController controller, ArrayList applicationList)
	{
		this.applicationList = applicationList;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onRequestSelectApplication(applicationList);
	}
}
