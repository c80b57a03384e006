/*
 * Runnable that hands a display request table to the listener, then marks its DisplayWaiter done
 * for whoever is waiting on it.
 */
package com.bbpos.emv;

import java.util.Hashtable;

final class DisplayAndWaitCallback implements Runnable
{
	private final DisplayWaiter waitObject;
	private final Hashtable requestMap;

	DisplayAndWaitCallback(EmvSwipeController controller, DisplayWaiter waitObject, Hashtable requestMap)
	{
		this.waitObject = waitObject;
		this.requestMap = requestMap;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onRequestDisplayAndWait(requestMap);
		// This is set only after the listener returns, so a poller of done knows the request was
		// handled; if the listener throws, done stays false.
		waitObject.done = true;
	}
}
