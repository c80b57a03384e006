/*
 * Runnable that has no state and only signals onBatchDataDetected to the shared listener.
 */
package com.bbpos.emv;

final class BatchDataDetectedCallback implements Runnable
{
	BatchDataDetectedCallback(EmvSwipeController controller)
	{
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onBatchDataDetected();
	}
}
