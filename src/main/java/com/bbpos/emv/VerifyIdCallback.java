/*
 * Passes the id from construction to the static listener's onRequestVerifyID when run.
 */
package com.bbpos.emv;

final class VerifyIdCallback implements Runnable
{
	private final String id;

	VerifyIdCallback(EmvSwipeController controller, String id)
	{
		this.id = id;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onRequestVerifyID(id);
	}
}
