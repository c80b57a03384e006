/*
 * Delivers the start-EMV result and the ksn string, both fixed at construction, to the static
 * listener's onReturnStartEmvResult when run.
 */
package com.bbpos.emv;

final class StartEmvResultCallback implements Runnable
{
	private final EmvSwipeApi.StartEmvResult result;
	private final String ksn;

	StartEmvResultCallback(EmvSwipeController controller, EmvSwipeApi.StartEmvResult result, String ksn)
	{
		this.result = result;
		this.ksn = ksn;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnStartEmvResult(result, ksn);
	}
}
