/*
 * Runnable that passes one batch data string to the shared listener's onReturnBatchData.
 */
package com.bbpos.emv;

final class BatchDataCallback implements Runnable
{
	private final String batchData;

	BatchDataCallback(EmvSwipeController controller, String batchData)
	{
		this.batchData = batchData;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnBatchData(batchData);
	}
}
