/*
 * Runnable that passes one EMV report string to the static listener's onReturnEmvReport when run.
 */
package com.bbpos.emv;

final class EmvReportCallback implements Runnable
{
	private final String result;

	EmvReportCallback(EmvSwipeController controller, String result)
	{
		this.result = result;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnEmvReport(result);
	}
}
