/*
 * Runnable that passes one result string to the shared listener's onRequestAdviceProcess when run.
 */
package com.bbpos.emv;

final class AdviceProcessCallback implements Runnable
{
	private final String result;

	AdviceProcessCallback(EmvSwipeController controller, String result)
	{
		this.result = result;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onRequestAdviceProcess(result);
	}
}
