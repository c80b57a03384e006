/*
 * Runnable that delivers a terminal setting status and tag value to the listener's
 * onReturnReadTerminalSettingResult when run.
 */
package com.bbpos.emv;

final class ReadTerminalSettingCallback implements Runnable
{
	private final EmvSwipeApi.TerminalSettingStatus status;
	private final String tagValue;

	ReadTerminalSettingCallback(EmvSwipeController controller, EmvSwipeApi.TerminalSettingStatus status, String tagValue)
	{
		this.status = status;
		this.tagValue = tagValue;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnReadTerminalSettingResult(status, tagValue);
	}
}
