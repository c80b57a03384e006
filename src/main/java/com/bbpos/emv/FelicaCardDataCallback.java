/*
 * Runnable that calls the listener's onReturnFelicaCardDataResult, with no data, when run.
 */
package com.bbpos.emv;

final class FelicaCardDataCallback implements Runnable
{
	FelicaCardDataCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnFelicaCardDataResult();
	}
}
