package com.bbpos.emv;

/** Set done once the listener has handled a display request. */
final class DisplayWaiter
{
	volatile boolean done = false;

	DisplayWaiter(EmvSwipeController controller)
	{
	}
}
