/*
 * Runnable that passes one CAPK location string to the static listener's onReturnCapkLocation when
 * run.
 */
package com.bbpos.emv;

final class CapkLocationCallback implements Runnable
{
	private final String location;

	CapkLocationCallback(EmvSwipeController controller, String location)
	{
		this.location = location;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnCapkLocation(location);
	}
}
