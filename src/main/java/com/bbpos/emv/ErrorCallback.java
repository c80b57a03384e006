/*
 * Runnable that forwards an error kind and its message to the listener's onError when run.
 */
package com.bbpos.emv;

final class ErrorCallback implements Runnable
{
	private final EmvSwipeApi.Error errorState;
	private final String errorMessage;

	ErrorCallback(EmvSwipeController controller, EmvSwipeApi.Error errorState, String errorMessage)
	{
		this.errorState = errorState;
		this.errorMessage = errorMessage;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onError(errorState, errorMessage);
	}
}
