/*
 * Runnable that passes a raw list of CAPKs, as given, to the static listener's onReturnCapkList.
 */
package com.bbpos.emv;

import java.util.List;

final class CapkListCallback implements Runnable
{
	private final List capkList;

	CapkListCallback(EmvSwipeController controller, List capkList)
	{
		this.capkList = capkList;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnCapkList(capkList);
	}
}
