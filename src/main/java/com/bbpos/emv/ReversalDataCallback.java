/*
 * Runnable that passes reversal data text to the listener's onReturnReversalData when run.
 */
package com.bbpos.emv;

final class ReversalDataCallback implements Runnable
{
	private final String reversalData;

	ReversalDataCallback(EmvSwipeController controller, String reversalData)
	{
		this.reversalData = reversalData;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnReversalData(reversalData);
	}
}
